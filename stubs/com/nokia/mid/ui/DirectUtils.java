// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API, served by no registry):
// a DirectGraphics that draws on a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // MIDP Sprite transforms for a clockwise turn of 0, 90, 180, 270 degrees, without and after a mirror
    private static final int[] TURN = {0, 5, 3, 6};
    private static final int[] MIRROR_TURN = {2, 7, 1, 4};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // Nokia turns anticlockwise; a vertical flip is a mirror turned by 180 degrees
                int turn = (360 - (manipulation & 0x1ff) % 360 + (flipV ? 180 : 0)) % 360 / 90;
                int transform = flipH != flipV ? MIRROR_TURN[turn] : TURN[turn];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int color = g.getColor();
                // The alpha is dropped here, unlike Nokia's DirectGraphics, which blends
                // translucent colours.
                g.setColor(argbColor & 0xffffff);
                for (int i = 2; i < nPoints; i++) {
                    g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i - 1], yPoints[yOffset + i - 1],
                            xPoints[xOffset + i], yPoints[yOffset + i]);
                }
                g.setColor(color);
            }
        };
    }
}
