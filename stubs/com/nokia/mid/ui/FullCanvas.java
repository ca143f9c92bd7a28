package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas that
 * switches itself to full-screen mode, so the whole 240x320 display is the canvas.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
