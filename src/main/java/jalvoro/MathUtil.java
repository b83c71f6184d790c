package jalvoro;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MathUtil
{
    public static final int SEGMENTS = 10;
    public static short sinTable[] = null;
    public static int angleMask = 0;
    public static int fullCircle = 360;
    public static int half = 0;
    public static int quarter = 0;
    public static int eighth = 0;
    byte horizontal = 0;
    byte scaleStep = 1;
    byte stripWidth = 1;
    byte pixels[] = null;
    byte pixData[] = null;
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;
    public static final int MODE_SIX = 6;
    public static final int MODE_SEVEN = 7;

    public MathUtil()
    {
        initTables();
        System.out.println("Util()");
    }

    public int nextRandom(int i)
    {
        Random random = new Random();
        if(i == 0)
            return 0;
        else
            return Math.abs(random.nextInt() % i);
    }

    // builds a per-degree sine table in 10-bit fixed point (1024 = 1.0)
    public static void initTables()
    {
        int i = 1024;
        half = fullCircle >> 1;
        quarter = half >> 1;
        eighth = quarter >> 1;
        angleMask = fullCircle - 1;
        sinTable = new short[fullCircle];
        int j = fullCircle * 10000 / 2 / 31415;
        int k = i * j;
        int l = 0;
        for(int i1 = 0; i1 < fullCircle; i1++)
        {
            int j1 = l / j;
            sinTable[i1] = (short)j1;
            k -= j1;
            l += k / j;
        }

        sinTable[180] = 0;
        sinTable[270] = (short)(-i);
    }

    public static short sin(int i)
    {
        int j = i % 360;
        return sinTable[j];
    }

    // draws the image in strips, each shifted by a sine wave offset
    public void drawWobble(Graphics graphics, int i, int j, int k, Image image, int l, int i1, int j1)
    {
        int k1 = 0;
        int l1 = 0;
        if(k == horizontal)
        {
            k1 = image.getWidth();
            l1 = image.getHeight();
        } else
        {
            k1 = image.getHeight();
            l1 = image.getWidth();
        }
        int i2 = k1 / 2;
        int j2 = l1 / stripWidth;
        int k2 = k1 * i / j;
        int l2 = k1 * (j - i) / (j * 4);
        int i3 = 360 * i / j;
        int j3 = (360 * j1) / j2;
        for(int k3 = 0; k3 < j2; k3++)
        {
            int l3 = (l2 * sin(i3)) >> 10;
            if(k == horizontal)
            {
                graphics.setClip((l + i2) - k2 / 2 + l3, i1 + k3 * stripWidth, k2, stripWidth);
                graphics.drawImage(image, l + l3, i1, 0);
            } else
            {
                graphics.setClip(l + k3 * stripWidth, (i1 + i2) - k2 / 2 + l3, stripWidth, k2);
                graphics.drawImage(image, l, i1 + l3, 0);
            }
            i3 += j3;
        }

    }
}
