// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that
// takes the whole screen, so getWidth()/getHeight() give all of it and the soft keys (-6, -7)
// reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
