/*
 * Stand-in for the vendor's full-screen canvas, which no registry serves: a MIDP 2.0 Canvas put in
 * full-screen mode, so the soft keys reach keyPressed as -6 (left) and -7 (right).
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	protected FullCn() {
		setFullScreenMode(true);
	}
}
