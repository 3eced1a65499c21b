// Stand-in for Nokia UI's com.nokia.mid.ui.DirectUtils (not served by any registry): only
// getDirectGraphics, which wraps a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
