/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry
 * serves. On the phone it is a Canvas that covers the whole screen; here it is a MIDP 2.0 Canvas
 * switched to full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
