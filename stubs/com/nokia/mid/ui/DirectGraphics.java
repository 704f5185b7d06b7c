/*
 * Stand-in for the vendor's extended graphics, which no registry serves: only the image drawing
 * with a manipulation that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** Mirrors the image left to right. */
	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
