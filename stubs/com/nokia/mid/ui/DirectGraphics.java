package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: only the image draw with a manipulation that the
 * game calls. See DirectUtils for the implementation over MIDP 2.0.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
