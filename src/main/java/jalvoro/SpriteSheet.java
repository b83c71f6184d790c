/*
 * Loads a sprite set from two resources and draws its frames, each built from image parts, with
 * screen culling and box tests. A cell is an array of row, column, animation and frame. frames
 * maps an animation and frame to a part set, parts gives each part's image index and x/y offset,
 * and bounds gives each set's top, bottom, left and right offsets. load must run before any
 * drawing or test, because it fills all these arrays. Byte cells pass row and column through
 * GameState.coordTable to get pixels, while drawSpecial's int cells already hold pixels.
 */
package jalvoro;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    public short parts[][][];
    public byte bounds[][];
    public Image images[];
    public short frames[][];
    ImageLoader loader;

    public SpriteSheet(ImageLoader imageloader)
    {
        loader = imageloader;
    }

    public void drawFrame(Graphics g, int i, int j, byte abyte0[])
    {
        // Row and column indices become pixels through coordTable, and then the camera position is
        // subtracted: i is horizontal and j is vertical.
        int k = GameState.coordTable[abyte0[1]] - i;
        int l = GameState.coordTable[abyte0[0]] - j;
        short word0 = frames[abyte0[2]][abyte0[3]];
        int i1 = parts[word0].length;
        int j1 = 0;
        do
        {
            if(j1 >= i1)
                break;
            int k1 = k + parts[word0][j1][1];
            // Parts are drawn 30 pixels lower. A part is skipped when it starts at or right of 176
            // or at or below 208, or when it ends left of 0 or above 30.
            int l1 = l + parts[word0][j1][2] + 30;
            short word1 = parts[word0][j1][0];
            if(k1 < 176 && l1 < 208 && k1 + images[word1].getWidth() >= 0 && l1 + images[word1].getHeight() >= 30)
                g.drawImage(images[word1], k1, l1, GameCanvas.paintFlags[0]);
            j1++;
        } while(true);
    }

    /**
     * Draws every part at the given pixel position, with no camera offset, no 30-pixel shift and
     * no culling.
     */
    public void drawParts(Graphics g, int x, int y, int frame)
    {
        int count = parts[frame].length;
        for(int part = 0; part < count; part++)
        {
            int partX = x + parts[frame][part][1];
            int partY = y + parts[frame][part][2];
            short image = parts[frame][part][0];
            g.drawImage(images[image], partX, partY, GameCanvas.paintFlags[0]);
        }

    }

    /**
     * Only animations 33 and 34 are drawn, and k and l are not read. Animation 33 is culled at its
     * computed spot but drawn 12 pixels left and 24 pixels up from it.
     */
    public void drawSpecial(Graphics g, int i, int j, int ai[], int k, int l)
    {

        if(ai[2] == 34)
        {
            int i1 = ai[1] - i;
            int j1 = ai[0] - j;
            short word0 = frames[ai[2]][ai[3]];
            int k1 = parts[word0].length;
            int l1 = 0;
            do
            {
                if(l1 >= k1)
                    break;
                int i2 = i1 + parts[word0][l1][1];
                int j2 = j1 + parts[word0][l1][2] + 30;
                short word1 = parts[word0][l1][0];
                if(i2 < 176 && j2 < 208 && i2 + images[word1].getWidth() >= 0 && j2 + images[word1].getHeight() >= 30)
                    g.drawImage(images[word1], i2, j2, GameCanvas.paintFlags[0]);
                l1++;
            } while(true);
        }
        if(ai[2] == 33)
        {
            int k2 = ai[1] - i;
            int l2 = ai[0] - j;
            short word2 = frames[ai[2]][ai[3]];
            int i3 = parts[word2].length;
            int j3 = 0;
            do
            {
                if(j3 >= i3)
                    break;
                int k3 = k2 + parts[word2][j3][1];
                int l3 = l2 + parts[word2][j3][2] + 30;
                short word3 = parts[word2][j3][0];
                if(k3 < 176 && l3 < 208 && k3 + images[word3].getWidth() >= 0 && l3 + images[word3].getHeight() >= 30)
                    g.drawImage(images[word3], k3 - 12, l3 - 24, GameCanvas.paintFlags[0]);
                j3++;
            } while(true);

        }
    }


    public void drawCulled(Graphics g, int i, int j, byte abyte0[], int k, int l)
    {
        // The camera is passed as vertical then horizontal, because intersects takes the vertical
        // origin first. k is the view width and l is its height.
        if(intersects(abyte0, j, i, k, l))
        {
            int i1 = GameState.coordTable[abyte0[1]] - i;
            int j1 = GameState.coordTable[abyte0[0]] - j;
            short word0 = frames[abyte0[2]][abyte0[3]];
            int k1 = parts[word0].length;

            // animations 19-21 are drawn 15 pixels lower than the rest
            if(abyte0[2] == 19 || abyte0[2] == 20 || abyte0[2] == 21)
            {
                for(int l1 = 0; l1 < k1; l1++)
                {
                    int j3 = i1 + parts[word0][l1][1];
                    int k3 = j1 + parts[word0][l1][2] + 45;
                    short word1 = parts[word0][l1][0];
                    if(j3 < 176 && k3 < 208 && j3 + images[word1].getWidth() >= 0 && k3 + images[word1].getHeight() >= 30)
                    {
                        g.drawImage(images[word1], j3, k3, GameCanvas.paintFlags[0]);
                    }
                }

                return ;
            }
            for(int i2 = 0; i2 < k1; i2++)
            {
                int k2 = i1 + parts[word0][i2][1];
                int l2 = j1 + parts[word0][i2][2] + 30;
                short word2 = parts[word0][i2][0];
                if(k2 < 176 && l2 < 208 && k2 + images[word2].getWidth() >= 0 && l2 + images[word2].getHeight() >= 30)
                    g.drawImage(images[word2], k2, l2, GameCanvas.paintFlags[0]);
            }

        }
    }

    /**
     * Tests an int cell, already in pixels, against the open rectangle. Bounds entries 0 and 1 are
     * the top and bottom offsets, and entries 2 and 3 are the left and right offsets.
     */
    public boolean overlaps(int ai[], int top, int bottom, int left, int right)
    {
        short word0 = frames[ai[2]][ai[3]];
        if(ai[0] + bounds[word0][1] > top && ai[0] + bounds[word0][0] < bottom && ai[1] + bounds[word0][3] > left && ai[1] + bounds[word0][2] < right)
            return true;
        else
            return false;
    }

    public boolean isInView(byte cell[], int top, int bottom, int left, int right)
    {

        short frame = frames[cell[2]][cell[3]];
        int y = GameState.coordTable[cell[0]];
        // Animations 0 to 3 ignore the horizontal bounds and use a fixed 23-pixel span that ends
        // one pixel left of the column's coordinate.
        if(cell[2] <= 3)
        {
            if(y + bounds[frame][1] > top && y + bounds[frame][0] < bottom)
            {
                int x = GameState.coordTable[cell[1]] - 1;
                if(x > left && x - 23 < right)
                    return true;
                else
                    return false;
            } else
            {
                return false;
            }
        }
        if(y + bounds[frame][1] > top && y + bounds[frame][0] < bottom)
        {
            int x = GameState.coordTable[cell[1]];
            if(x + bounds[frame][3] > left && x + bounds[frame][2] < right)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * Selector 0 returns the row minus 24, 1 the row, 2 the column minus 24, and any other value
     * the column. Both branches of the animation test give the same result.
     */
    public int getAnchor(int i, byte abyte0[])
    {
        if(abyte0[2] <= 3)
        {
            if(i == 0)
                return GameState.coordTable[abyte0[0]] - 24;
            if(i == 1)
                return GameState.coordTable[abyte0[0]];
            if(i == 2)
                return GameState.coordTable[abyte0[1]] - 24;
            else
                return GameState.coordTable[abyte0[1]];
        }
        if(i == 0)
            return GameState.coordTable[abyte0[0]] - 24;
        if(i == 1)
            return GameState.coordTable[abyte0[0]];
        if(i == 2)
            return GameState.coordTable[abyte0[1]] - 24;
        else
            return GameState.coordTable[abyte0[1]];
    }

    /**
     * Returns what getAnchor would when the cell is visible within j..k vertically and l..i1
     * horizontally, and -1 otherwise. Animations 0 to 3 use a 24-pixel span ending at the column,
     * and other animations use their bounds shifted 5 pixels right.
     */
    public int getEdge(int i, byte abyte0[], int j, int k, int l, int i1)
    {
        short word0 = frames[abyte0[2]][abyte0[3]];
        int j1 = GameState.coordTable[abyte0[0]];
        if(abyte0[2] <= 3)
        {
            if(j1 + bounds[word0][1] > j && j1 + bounds[word0][0] < k)
            {
                int k1 = GameState.coordTable[abyte0[1]];
                if(k1 > l && k1 - 24 < i1)
                {
                    if(i == 0)
                        return GameState.coordTable[abyte0[0]] - 24;
                    if(i == 1)
                        return GameState.coordTable[abyte0[0]];
                    if(i == 2)
                        return GameState.coordTable[abyte0[1]] - 24;
                    else
                        return GameState.coordTable[abyte0[1]];
                }
            }
        } else
        if(j1 + bounds[word0][1] > j && j1 + bounds[word0][0] < k)
        {
            int l1 = GameState.coordTable[abyte0[1]];
            if((l1 = l1 + 5) + bounds[word0][3] > l && l1 + bounds[word0][2] < i1)
            {
                if(i == 0)
                    return GameState.coordTable[abyte0[0]] - 24;
                if(i == 1)
                    return GameState.coordTable[abyte0[0]];
                if(i == 2)
                    return GameState.coordTable[abyte0[1]] - 24;
                else
                    return GameState.coordTable[abyte0[1]];
            }
        }
        return -1;
    }

    private boolean intersects(byte abyte0[], int i, int j, int k, int l)
    {
        short word0 = frames[abyte0[2]][abyte0[3]];
        int i1 = GameState.coordTable[abyte0[0]];
        // Here i and j are the view's top and left, and l and k are its height and width. The box
        // must reach past the origin and start before the far edge on both axes.
        if(i1 > i - bounds[word0][1] && i1 + bounds[word0][0] < i + l)
        {
            int j1 = GameState.coordTable[abyte0[1]];
            if(j1 > j - bounds[word0][3] && j1 + bounds[word0][2] < j + k)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }


    /**
     * Reads the images from s+"1.rar" through the loader and the layout from s+"0.rar". Any
     * exception is printed, and the arrays keep whatever was filled before it.
     */
    public void load(String s)
    {
        try
        {
            images = loader.loadImages(s + "1.rar");
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s + "0.rar"));
            // The part-set count is read unsigned, so a byte of -1 means 255. The part count of
            // each set, read below, is signed.
            int i = datainputstream.readByte();
            if(i < 0)
                i = 256 + i;
            parts = new short[i][][];
            bounds = new byte[i][4];
            for(int j = 0; j < i; j++)
            {
                byte byte0 = datainputstream.readByte();
                parts[j] = new short[byte0][3];
                for(int k = 0; k < byte0; k++)
                {
                    // Image indices are stored unsigned from 0 to 255, while the x/y offsets and
                    // bounds keep their sign.
                    parts[j][k][0] = datainputstream.readByte();
                    if(parts[j][k][0] < 0)
                        parts[j][k][0] = (short)(parts[j][k][0] + 256);
                    parts[j][k][1] = datainputstream.readByte();
                    parts[j][k][2] = datainputstream.readByte();
                }

            }

            for(int i1 = 0; i1 < i; i1++)
            {
                bounds[i1][0] = datainputstream.readByte();
                bounds[i1][1] = datainputstream.readByte();
                bounds[i1][2] = datainputstream.readByte();
                bounds[i1][3] = datainputstream.readByte();
            }

            // The animation count and each frame count are signed bytes, so each must be at most
            // 127. The part-set indices they list are stored unsigned.
            i = datainputstream.readByte();
            frames = new short[i][];
            for(int j1 = 0; j1 < i; j1++)
            {
                byte byte1 = datainputstream.readByte();
                frames[j1] = new short[byte1];
                for(int k1 = 0; k1 < byte1; k1++)
                {
                    frames[j1][k1] = datainputstream.readByte();
                    if(frames[j1][k1] < 0)
                        frames[j1][k1] = (short)(frames[j1][k1] + 256);
                }

            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("loaderSprite(String url) Error!");
        }
        System.gc();
    }
}
