package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for a phone vendor's full-screen Canvas, which no package registry serves: a plain
 * MIDP 2.0 Canvas switched to full-screen mode. The game calls only Canvas members.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
