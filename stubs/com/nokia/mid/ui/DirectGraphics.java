package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game calls. The manipulation is FLIP_HORIZONTAL, FLIP_VERTICAL, both, or a counter-clockwise
 * rotation of 90 or 180 degrees. DirectUtils.getDirectGraphics gives the implementation.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
