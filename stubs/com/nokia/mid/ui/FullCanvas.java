// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// a plain Canvas that turns on full-screen mode, the only part the game reaches.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands stay allowed here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
