// Stand-in for Nokia UI's com.nokia.mid.ui.DirectGraphics (an interface there; a class here, not
// served by any registry): only the members the game calls, drawn with MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // Sprite transforms that rotate clockwise by 0, 90, 180, 270 degrees, plain and mirrored.
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Nokia flips first, then rotates counter-clockwise by the angle in the low bits (the order
     * ScreenPainter's transform matrices assume). A vertical flip is a horizontal flip plus 180.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int ccw = (manipulation & 0x0FFF) + (flipV ? 180 : 0);
        int clockwiseQuarters = ((360 - ccw % 360) % 360) / 90;
        int transform = (flipH != flipV ? MIRRORED : PLAIN)[clockwiseQuarters];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Fills a convex polygon (the game draws diamonds) as a fan of triangles; alpha is ignored. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int old = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        for (int i = 1; i + 1 < nPoints; i++) {
            g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                    xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
        }
        g.setColor(old);
    }
}
