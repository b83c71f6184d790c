/*
 * Holds one sprite's part, frame and bounds tables, read from the resource url plus "0.rar", along
 * with image arrays from "1.rar" and "2.rar" obtained through the ImageLoader. loadResources fills
 * every field that drawIfHit uses, including partBounds and flippedImages, so it must run first;
 * load fills only partTable, frameTable and images. drawIfHit picks a frame from an enemy record's
 * state and step. It tests that frame's bounds box against a rectangle and, on overlap, draws the
 * frame's parts plain or mirrored.
 */
package jalvoro;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HitSprite {
    ImageLoader loader;

    public HitSprite(ImageLoader le) {
        loader = le;
    }

    /**
     * One row per animation; each entry is a frame index into partTable and partBounds. The row is
     * chosen by state / 2 and the column by step.
     */
    public short[][] frameTable;

    /**
     * Per frame, a list of parts, each {image index 0..255, x offset, y offset}. A frame is drawn
     * by placing every part relative to an anchor point.
     */
    public short[][][] partTable;


    /**
     * Per frame, four signed offsets that drawIfHit uses as top, bottom, left and right around the
     * anchor. Left and right swap and change sign when mirrored.
     */
    public byte[][] partBounds;

    /**
     * Starts empty and nothing in this class fills it; getTryValue indexes it by type / 2.
     */
    public byte[][] frameCounts = new byte[0][];

    /**
     * Indexed by part entry 0; flippedImages uses the same indices for mirrored drawing.
     */
    public Image[] images;
    public Image[] flippedImages;

    /**
     * The part count is built from two signed bytes as first times 128 plus second, so 1 and 5
     * give 133. Frame entries use the same two-byte form. An IOException is swallowed, which
     * leaves the tables as far as they were built.
     */
    public void load(String url) {
        int len, count;
        try {
            DataInputStream dis =
                    new DataInputStream(getClass().getResourceAsStream(url + "0.rar"));

            count = dis.readByte() * 128 + dis.readByte();
            partTable = new short[count][][];
            for (int i = 0; i < count; i++) {
                len = dis.readByte();
                partTable[i] = new short[len][3];
                for (int j = 0; j < len; j++) {
                    partTable[i][j][0] = dis.readByte();
                    // readByte is signed; adding 256 maps -128..-1 to 128..255, so image indices
                    // can reach 255.
                    if (partTable[i][j][0] < 0) {
                        partTable[i][j][0] = (short) (256 + partTable[i][j][0]);
                    }
                    partTable[i][j][1] = dis.readByte();
                    partTable[i][j][2] = dis.readByte();
                }
            }


            len = dis.readByte();
            frameTable = new short[len][];
            for (int i = 0; i < len; i++) {
                count = dis.readByte();
                frameTable[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    frameTable[i][j] = (short) (dis.readByte() * 128 + dis.readByte());
                }
            }

            dis.close();
        } catch (IOException ioe) {
        }

        // Prints the total heap and the used heap in kilobytes to standard output.
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        System.out.println(total);
        long used = (total - rt.freeMemory()) / 1024;
        System.out.println(used);

        // Runs even after a failed table read, because the catch above does not return.
        images = loader.loadImages(url + "1.rar");
    }

    /**
     * Loads both image arrays first. It then reads from "0.rar" an unsigned frame count, that many
     * part lists, four bound bytes per frame, and animation rows whose frame indices are single
     * unsigned bytes. Any exception is printed and stops loading at that point. The collector is
     * requested either way.
     */
    public void loadResources(String url) {
        try {
            flippedImages = loader.loadImages(url + "2.rar");
            images = loader.loadImages(url + "1.rar");
            DataInputStream dis =
                    new DataInputStream(getClass().getResourceAsStream(url + "0.rar"));
            int len, count;
            count = dis.readByte();
            // Unsigned count, so up to 255 frames; partBounds is sized to match partTable.
            if (count < 0) count = 256 + count;
            partTable = new short[count][][];
            partBounds = new byte[count][4];
            for (int i = 0; i < count; i++) {
                len = dis.readByte();
                partTable[i] = new short[len][3];
                for (int j = 0; j < len; j++) {
                    partTable[i][j][0] = dis.readByte();
                    if (partTable[i][j][0] < 0) {
                        partTable[i][j][0] = (short) (256 + partTable[i][j][0]);
                    }
                    partTable[i][j][1] = dis.readByte();
                    partTable[i][j][2] = dis.readByte();
                }
            }
            for (int i = 0; i < count; i++) {
                partBounds[i][0] = dis.readByte();
                partBounds[i][1] = dis.readByte();
                partBounds[i][2] = dis.readByte();
                partBounds[i][3] = dis.readByte();
            }
            // The row count and each row's length are read signed; only the entries get the
            // unsigned fix.
            len = dis.readByte();
            frameTable = new short[len][];
            for (int i = 0; i < len; i++) {
                count = dis.readByte();
                frameTable[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    frameTable[i][j] = dis.readByte();
                    if (frameTable[i][j] < 0) frameTable[i][j] = (short) (256 + frameTable[i][j]);
                }
            }
            dis.close();
        } catch (Exception ioe) {
            ioe.printStackTrace();
            System.out.println("loaderSprite(String url) Error!");
        }
        System.gc();
    }

    /**
     * enemy[0] is the anchor y and enemy[6] the anchor x. The parity of enemy[4] selects mirroring
     * and its half selects the row; enemy[5] is wrapped by the row length. For state 5 and step 7
     * on a row of 3, row 2 and column 1 are used. The method returns true and draws only on
     * overlap, and the edges are inclusive, so touching counts.
     */
    public boolean drawIfHit(Graphics g, int left, int top, short[] enemy, int right, int bottom) {
        if (enemy[4] % 2 == 0) {
            int f = frameTable[enemy[4] / 2][enemy[5] % frameTable[enemy[4] / 2].length];


            int minY = enemy[0] + partBounds[f][0];
            int maxY = enemy[0] + partBounds[f][1];
            // Mirrored box: with left and right offsets of -10 and 20 at x 100, the plain span is
            // 90..120 and the mirrored span is 80..110.
            int minX = enemy[6] - partBounds[f][3];
            int maxX = enemy[6] - partBounds[f][2];

            if (top <= maxY &&
                    bottom >= minY &&
                    left <= maxX &&
                    right >= minX) {
                // The draw position is made relative to the rectangle's left and top, with 35
                // added to y.
                drawPartsFlipped(g, enemy[6] - left,
                        enemy[0] - top + 35, f);

                return true;
            }
        } else {
            int f = frameTable[enemy[4] / 2][enemy[5] % frameTable[enemy[4] / 2].length];

            int minY = enemy[0] + partBounds[f][0];
            int maxY = enemy[0] + partBounds[f][1];
            int minX = enemy[6] + partBounds[f][2];
            int maxX = enemy[6] + partBounds[f][3];

            if (top <= maxY &&
                    bottom >= minY &&
                    left <= maxX &&
                    right >= minX) {
                drawParts(g, enemy[6] - left,
                        enemy[0] - top + 35, f);
                return true;
            }
        }
        return false;
    }

    /**
     * Places each part at x minus its offset, so the layout mirrors around the anchor. Parts that
     * fail the fixed-limit test are skipped; their sizes are taken from images while flippedImages
     * is drawn.
     */
    private void drawPartsFlipped(Graphics g, int x, int y, int f) {
        int trans = 2;
        int len = partTable[f].length;

        for (int j = 0; j < len; j++) {

            int posX = x - partTable[f][j][1];
            int posY = y + partTable[f][j][2];
            short id = partTable[f][j][0];

            if (posX >= 0 && posY < 208 && posX - images[id].getWidth() <= 176 &&
                    posY + images[id].getHeight() >= 30) {
                g.drawImage(flippedImages[id],
                        posX, posY,
                        GameCanvas.paintFlags[trans]);
            }
        }
    }

    /**
     * Draws each part at its offset from the anchor and skips any part whose box lies wholly
     * outside the fixed limits tested below.
     */
    private void drawParts(Graphics g, int x, int y, int f) {
        int trans = 0;
        int len = partTable[f].length;

        for (int j = 0; j < len; j++) {
            int posX = x + partTable[f][j][1];
            int posY = y + partTable[f][j][2];
            short id = partTable[f][j][0];

            if (posX < 176 && posY < 208 && posX + images[id].getWidth() >= 0
                    && posY + images[id].getHeight() >= 30) {
                g.drawImage(images[id],
                        posX, posY,
                        GameCanvas.paintFlags[trans]);
            }
        }
    }

    /**
     * Returns one of the four bounds of the frame at column index of row type / 2. The index is
     * not wrapped, so it must be below the row length.
     */
    public int getBound(int type, int index, int offset) {
        return partBounds[frameTable[type / 2][index]][offset];
    }

    /**
     * Reads an unsigned image count, then for each image a short length and that many bytes. These
     * are wrapped with 8 leading and 12 trailing bytes into a buffer of length + 20, which
     * Image.createImage decodes. On an IOException, including a short stream, the array is
     * returned with later entries still null, or null itself if the count failed.
     */
    public Image[] readImages(DataInputStream dis) {
        Image[] images = null;
        try {
            /** read sprite dis */
            int frameCount = dis.readByte();
            if (frameCount < 0) {
                frameCount = 256 + frameCount;
            }
            images = new Image[frameCount];

            for (int i = 0; i < frameCount; i++) {
                int linh = dis.readShort();
                /** buffer for the rebuilt PNG data */
                byte[] data = new byte[linh + 8 + 12];
                /** write PNG signature */
                data[0] = (byte) 0x89;
                data[1] = (byte) 0x50;
                data[2] = (byte) 0x4E;
                data[3] = (byte) 0x47;
                data[4] = (byte) 0x0D;
                data[5] = (byte) 0x0A;
                data[6] = (byte) 0x1A;
                data[7] = (byte) 0x0A;
                dis.readFully(data, 8, linh);
                /** write IEND chunk type and CRC */
                data[data.length - 1] = (byte) 0x82;
                data[data.length - 2] = (byte) 0x60;
                data[data.length - 3] = (byte) 0x42;
                data[data.length - 4] = (byte) 0xAE;
                data[data.length - 5] = (byte) 0x44;
                data[data.length - 6] = (byte) 0x4E;
                data[data.length - 7] = (byte) 0x45;
                data[data.length - 8] = (byte) 0x49;
                /** write IEND chunk length 0 */
                data[data.length - 9] = (byte) 0x00;
                data[data.length - 10] = (byte) 0x00;
                data[data.length - 11] = (byte) 0x00;
                data[data.length - 12] = (byte) 0x00;
                /** create Image  */
                images[i] = Image.createImage(data, 0, data.length);
            }
        } catch (IOException ioe) {
            System.out.println("getImage(DataInputStream dis) Error!");
        }
        return images;
    }

    /**
     * Reads frameCounts at row type / 2 and column index.
     */
    public byte getTryValue(int type, int index) {
        /** return byte  FRAME  */
        return frameCounts[type / 2][index];
    }

}
