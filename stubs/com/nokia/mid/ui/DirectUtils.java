package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils: wraps a MIDP 2.0 Graphics in a DirectGraphics that
 * draws an image mirrored left to right for FLIP_HORIZONTAL and unchanged otherwise.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Other manipulation bits are ignored here; Nokia's also applies vertical flip and
                // rotations.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }
}
