// Stand-in for the handset maker's canvas class, which no registry serves. GameScreen uses
// only the members of MIDP's Canvas through it, so it adds nothing.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
