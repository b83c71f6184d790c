/*
 * Declares one method that turns a resource path into an image array.
 */
package jalvoro;

import javax.microedition.lcdui.Image;

public interface ImageLoader {
    public Image[] loadImages(String t);

}
