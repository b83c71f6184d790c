/*
 * Animates one sprite driven by the public fields state and subFrame. state picks an animation
 * row, with odd values drawn mirrored, and subFrame picks the step; frameTable turns both into a
 * frame whose partsTable parts are drawn from images or flippedImages. Rows are reached in two
 * ways: draw, the step getters and getPartOffset map state through animFrameIndex, while drawAlt
 * and getFrameLengthAlt use state / 2. loadResources must run before drawing. Callers advance
 * subFrame and keep it below the length reported by the matching getFrameLength method.
 */
package jalvoro;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {

    ImageLoader loader;

    public SpriteAnimator(ImageLoader le) {
        loader = le;
    }

    /**
     * Per-step moves used only for states 92 and 93, which map to row 8. The x values equal
     * frameStepX[8], while each nonzero y value differs from frameStepY[8] by one.
     */
    public byte[] frameOffsetX = {
            0, 10, 10, 12,
            12, 12, 12, 8,
            10, 10, 0
    };
    public byte[] frameOffsetY = {
            0, -6, -6, -8,
            -8, 0, 8, 6,
            6, 6, 0
    };

    /**
     * Per-row, per-step x movement read by getStepX. Because subFrame indexes it directly, each
     * row must be as long as the frames it is paired with.
     */
    public byte[][] frameStepX = {
            {0, 14, 14, 14, 14},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 6, 6},
            {9, 9, 9, 9, 9, 9},
            {0, 1, 1},
            {0, 0, 0, 0, 0},
            {0},
            {0, 0, 0},
            {0, 10, 10, 12, 12, 12, 12, 8, 10, 10, 0},
            {0, 5},
            {0, 1, 1, 2, 1, 0},
            {0, 2, 0, 0},
            {0},
            {0, 0, 0, 0, 0, 0, 0},
            {0}, {0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0},
            {0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0},
            {0, 0, 0, 0},
            {0}, {0},
            {0, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 0},
            {0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0},
            {0, 1, 1, 2, 2, 2},
            {0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0, 0, 0},
            {0, 2, 2, 0},
            {0, 2, 2, 0},
            {0, 0, 2, 2, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 4, 5, 6, 7, 7, 6, 5, 4},
            {0, 4, 4, 4, 4, 4, 4, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Vertical counterpart of frameStepX, indexed the same way by getStepY.
     */
    public byte[][] frameStepY = {
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0, 0, 0, 0},
            {0},
            {0, 0, 0},
            {0, -7, -7, -9, -9, 0, 7, 5, 5, 5, 0},
            {0, 8}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0},
            {0},
            {0, 0, 0, 0, 0, 0, 0},
            {0}, {0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0},
            {0, 0, 0},
            {-4, -4, -4, -4, -4, -4, -4, -4},
            {6},
            {0, -13, -13, -13},
            {0}, {0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, -5, -6, -7, 0, 7, 6, 5, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Maps states 0..97 to rows. From 6 to 91, state s gives row (s - 4) / 2, so 20 and 21 give
     * row 8. States 0..5 and 92..97 are listed by hand and give rows 1, 6, 0, 8 and 22. A state
     * above 97 has no entry.
     */
    public byte[] animFrameIndex = {
            1, 1, 6, 6, 0, 0,
            1, 1, 2, 2, 3, 3,
            4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9,
            10, 10, 11, 11, 12, 12,
            13, 13, 14, 14, 15, 15,
            16, 16, 17, 17, 18, 18,
            19, 19, 20, 20, 21, 21,
            22, 22, 23, 23, 24, 24,
            25, 25, 26, 26, 27, 27,
            28, 28, 29, 29, 30, 30,
            31, 31, 32, 32, 33, 33,
            34, 34, 35, 35, 36, 36,
            37, 37, 38, 38, 39, 39,
            40, 40, 41, 41, 42, 42,
            43, 43, 8, 8, 8, 8, 22, 22
    };

    /**
     * Starts empty; getTryValue reads it through animFrameIndex.
     */
    public byte[][] frameCounts = new byte[0][];

    public Image[] images;
    public Image[] flippedImages;

    /**
     * Per frame, parts as {image index 0..255, x offset, y offset}. partOffsets holds four signed
     * bytes per frame, returned by getPartOffset.
     */
    public short[][][] partsTable;
    public byte[][] partOffsets;

    /**
     * Rows of frame indices into partsTable and partOffsets, with one column per step.
     */
    public short[][] frameTable;


    /**
     * Step within the current row, used directly as an index by every draw method and step lookup.
     */
    public byte subFrame;
    /**
     * Starts at 6, which animFrameIndex maps to row 1 and state / 2 maps to row 3. load overwrites
     * it with the row count it reads.
     */
    public byte state = 6;


    /**
     * Reads the parts with a two-byte count (first byte times 128 plus second, both signed), then
     * a row count stored in state, then rows whose entries use the same two-byte form. An
     * IOException is swallowed. Only flippedImages is filled, from "1.rar"; images and partOffsets
     * stay unset here.
     */
    public void load(String url) {
        int len, count;
        try {
            DataInputStream dis =
                    new DataInputStream(getClass().getResourceAsStream(url + "0.rar"));

            count = dis.readByte() * 128 + dis.readByte();
            partsTable = new short[count][][];
            for (int i = 0; i < count; i++) {
                len = dis.readByte();
                partsTable[i] = new short[len][3];
                for (int j = 0; j < len; j++) {
                    partsTable[i][j][0] = dis.readByte();
                    // Signed byte turned unsigned, so image indices range over 0..255.
                    if (partsTable[i][j][0] < 0) {
                        partsTable[i][j][0] = (short) (256 + partsTable[i][j][0]);
                    }
                    partsTable[i][j][1] = dis.readByte();
                    partsTable[i][j][2] = dis.readByte();
                }
            }


            state = dis.readByte();
            frameTable = new short[state][];
            for (int i = 0; i < state; i++) {
                len = dis.readByte();
                frameTable[i] = new short[len];
                for (int j = 0; j < len; j++) {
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

        flippedImages = loader.loadImages(url + "1.rar");
    }


    /**
     * Loads images from "1.rar" and flippedImages from "2.rar". It then reads from "0.rar" an
     * unsigned frame count, each frame's parts, four offset bytes per frame, and rows of single
     * unsigned-byte frame indices. Any exception is printed and stops loading where it occurred.
     * The collector is requested either way.
     */
    public void loadResources(String url) {
        try {
            /** loading sprite */
            images = loader.loadImages(url + "1.rar");
            flippedImages = loader.loadImages(url + "2.rar");
            DataInputStream dis =
                    new DataInputStream(getClass().getResourceAsStream(url + "0.rar"));
            int len, count;
            count = dis.readByte();
            if (count < 0) {
                count = 256 + count;
            }
            partsTable = new short[count][][];
            partOffsets = new byte[count][4];
            for (int i = 0; i < count; i++) {
                len = dis.readByte();
                partsTable[i] = new short[len][3];
                for (int j = 0; j < len; j++) {
                    partsTable[i][j][0] = dis.readByte();
                    if (partsTable[i][j][0] < 0) {
                        partsTable[i][j][0] = (short) (256 + partsTable[i][j][0]);
                    }
                    partsTable[i][j][1] = dis.readByte();
                    partsTable[i][j][2] = dis.readByte();
                }
            }
            for (int i = 0; i < count; i++) {
                partOffsets[i][0] = dis.readByte();
                partOffsets[i][1] = dis.readByte();
                partOffsets[i][2] = dis.readByte();
                partOffsets[i][3] = dis.readByte();
            }
            // The row count and row lengths are read signed; only the entries get the unsigned
            // fix.
            len = dis.readByte();
            frameTable = new short[len][];
            for (int i = 0; i < len; i++) {
                count = dis.readByte();
                frameTable[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    frameTable[i][j] = dis.readByte();
                    if (frameTable[i][j] < 0) {
                        frameTable[i][j] = (short) (256 + frameTable[i][j]);
                    }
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
     * Chooses by the parity of state, and both branches reach the row through animFrameIndex;
     * state 21 draws row 8 mirrored, for example.
     */
    public void draw(Graphics g, int x, int y) {
        if (state % 2 == 1) {
            drawFlipped(g, x, y);
        } else {
            drawFrameB(g, x, y);
        }
    }

    /**
     * Same parity choice, but rows come from state / 2, so state 21 draws row 10 mirrored.
     */
    public void drawAlt(Graphics g, int x, int y) {
        if (state % 2 == 1) {
            drawFlippedAlt(g, x, y);
        } else {
            drawFrame(g, x, y);
        }
    }

    /**
     * Draws every part of the frame at row state / 2 and column subFrame, offset from x and y,
     * with no visibility test.
     */
    private void drawFrame(Graphics g, int x, int y) {
        int id, trans = 0;
        int len;

        id = frameTable[state / 2][subFrame];
        len = partsTable[id].length;

        for (int j = 0; j < len; j++) {
            g.drawImage(images[partsTable[id][j][0]],
                    x + partsTable[id][j][1],
                    y + partsTable[id][j][2],
                    GameCanvas.paintFlags[trans]);
        }
    }

    /**
     * Plain drawing for draw(); it matches drawFrame except that the row comes from
     * animFrameIndex.
     */
    private void drawFrameB(Graphics g, int x, int y) {
        int id, trans = 0;
        int len;

        id = frameTable[animFrameIndex[state]][subFrame];
        len = partsTable[id].length;

        for (int j = 0; j < len; j++) {
            g.drawImage(images[partsTable[id][j][0]],
                    x + partsTable[id][j][1],
                    y + partsTable[id][j][2],
                    GameCanvas.paintFlags[trans]);
        }
    }

    /**
     * Draws a frame given directly by its id and ignores state and subFrame. An odd flag mirrors
     * it by subtracting the x offsets and drawing from flippedImages.
     */
    public void drawPart(Graphics g, int x, int y, int id, int flag) {
        if (flag % 2 == 1) {
            int trans = 2,
                    len = partsTable[id].length;
            for (int j = 0; j < len; j++) {
                g.drawImage(flippedImages[partsTable[id][j][0]],
                        x - partsTable[id][j][1],
                        y + partsTable[id][j][2],
                        GameCanvas.paintFlags[trans]);
            }
        } else {
            int trans = 0;
            int len = partsTable[id].length;
            for (int j = 0; j < len; j++) {
                g.drawImage(images[partsTable[id][j][0]],
                        x + partsTable[id][j][1],
                        y + partsTable[id][j][2],
                        GameCanvas.paintFlags[trans]);
            }
        }
    }

    /**
     * Mirrors around x by subtracting each part's x offset while keeping the y offsets, and draws
     * from flippedImages with paintFlags[2].
     */
    private void drawFlipped(Graphics g, int x, int y) {
        int id, len;
        int trans = 2;

        id = frameTable[animFrameIndex[state]][subFrame];
        len = partsTable[id].length;

        for (int j = 0; j < len; j++) {
            g.drawImage(flippedImages[partsTable[id][j][0]],
                    x - partsTable[id][j][1],
                    y + partsTable[id][j][2],
                    GameCanvas.paintFlags[trans]);
        }
    }

    /**
     * Mirrored counterpart of drawFrame, using row state / 2.
     */
    private void drawFlippedAlt(Graphics g, int x, int y) {
        int id, len;
        int trans = 2;

        id = frameTable[state / 2][subFrame];
        len = partsTable[id].length;

        for (int j = 0; j < len; j++) {
            g.drawImage(flippedImages[partsTable[id][j][0]],
                    x - partsTable[id][j][1],
                    y + partsTable[id][j][2],
                    GameCanvas.paintFlags[trans]);
        }
    }

    /**
     * Same format as HitSprite.readImages: an unsigned count, then for each image a short length
     * and a payload wrapped into a buffer of length + 20. On an IOException, later entries stay
     * null, or the result is null if the count failed.
     */
    public Image[] readImages(DataInputStream dis) {
        Image[] images = null;
        try {
            /** read sprite dis*/
            int ani_n = dis.readByte();
            if (ani_n < 0) {
                ani_n = 256 + ani_n;
            }
            images = new Image[ani_n];

            for (int i = 0; i < ani_n; i++) {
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
     * Returns one of the four partOffsets bytes, with type 0..3, for the current frame reached
     * through animFrameIndex.
     */
    public byte getPartOffset(int type) {
        return partOffsets[frameTable[animFrameIndex[state]][subFrame]][type];
    }

    /**
     * Reads frameCounts at the animFrameIndex row for state and the given column.
     */
    public byte getTryValue(int index) {
        return frameCounts[animFrameIndex[state]][index];
    }

    /**
     * Row length under the animFrameIndex scheme, which bounds subFrame when drawing with draw().
     */
    public int getFrameLength() {
        return frameTable[animFrameIndex[state]].length;
    }

    /**
     * Row length under the state / 2 scheme, which bounds subFrame for drawAlt.
     */
    public int getFrameLengthAlt() {
        return frameTable[state / 2].length;
    }

    /**
     * With subFrame 3, state 92 gives frameOffsetX[3] = 12, and state 20 gives frameStepX[8][3] =
     * 12 through row 8.
     */
    public byte getStepX() {
        /** the frame's forward step */

        if (state == 93 || state == 92) {
            return frameOffsetX[subFrame];
        } else {
            return frameStepX[animFrameIndex[state]][subFrame];
        }
    }

    /**
     * With subFrame 1, state 93 gives frameOffsetY[1] = -6, while state 20 gives frameStepY[8][1]
     * = -7.
     */
    public byte getStepY() {
        /** the frame's vertical step */
        if (state == 93 || state == 92) {
            return frameOffsetY[subFrame];
        } else {
            return frameStepY[animFrameIndex[state]][subFrame];
        }
    }
}
