// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: only what GameCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas in full-screen mode, so the soft keys (-6 and -7) reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas throws on addCommand; this stub keeps Canvas's behaviour.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
