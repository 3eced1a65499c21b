// Stand-in for Nokia UI's com.nokia.mid.ui.FullCanvas (not served by any registry): a Canvas
// that takes the whole 176x208 screen, with no title or soft-key labels. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand here does not throw, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
