/*
 * Stand-in for the vendor's graphics helper, which no registry serves: wraps a MIDP Graphics so
 * that a mirrored image is drawn with MIDP 2.0's drawRegion and Sprite.TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				if (anchor == 0) {
					anchor = Graphics.TOP | Graphics.LEFT;
				}
				if ((manipulation & FLIP_HORIZONTAL) != 0) {
					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
				} else {
					g.drawImage(image, x, y, anchor);
				}
			}
		};
	}
}
