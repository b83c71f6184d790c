/*
 * Provides a sine table for whole degrees in 10-bit fixed point, a bounded random helper and a
 * wobble effect that draws an image in strips. initTables fills the shared static tables, and the
 * constructor calls it, so sin must not run before a MathUtil is built or initTables is called.
 * drawWobble reads its strip offsets from that table through sin.
 */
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

    /**
     * Builds a fresh Random on each call and returns the absolute remainder, so the result lies
     * between 0 and |i|-1. An i of 0 returns 0 instead of dividing by zero.
     */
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
        // In integer arithmetic j comes to 57. l and k then step together like sine and cosine
        // scaled by j, so l/j tracks 1024 times the sine. Step 0 gives 0, and step 1 gives 1024/57
        // = 17.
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

        // Sets exact values at 180 and 270 degrees in place of the values the loop accumulated.
        sinTable[180] = 0;
        sinTable[270] = (short)(-i);
    }

    public static short sin(int i)
    {
        // The angle must be non-negative, since % keeps the sign and a negative index would throw.
        return sinTable[i % 360];
    }

    // draws the image in strips, each shifted by a sine wave offset
    public void drawWobble(Graphics graphics, int step, int steps, int direction, Image image, int x, int y, int waves)
    {
        int length = 0;
        int breadth = 0;
        if(direction == horizontal)
        {
            length = image.getWidth();
            breadth = image.getHeight();
        } else
        {
            length = image.getHeight();
            breadth = image.getWidth();
        }
        int halfLength = length / 2;
        int strips = breadth / stripWidth;
        // As step goes from 0 to steps, the shown span grows from 0 to the full length and the
        // sway shrinks from a quarter of the length to 0. With length 100, steps 10 and step 5
        // this gives shown 50, amplitude 12 and angle 180.
        int shown = length * step / steps;
        int amplitude = length * (steps - step) / (steps * 4);
        int angle = 360 * step / steps;
        int angleStep = (360 * waves) / strips;
        for(int strip = 0; strip < strips; strip++)
        {
            int shift = (amplitude * sin(angle)) >> 10;
            if(direction == horizontal)
            {
                graphics.setClip((x + halfLength) - shown / 2 + shift, y + strip * stripWidth, shown, stripWidth);
                graphics.drawImage(image, x + shift, y, 0);
            } else
            {
                graphics.setClip(x + strip * stripWidth, (y + halfLength) - shown / 2 + shift, stripWidth, shown);
                graphics.drawImage(image, x, y + shift, 0);
            }
            angle += angleStep;
        }

    }
}
