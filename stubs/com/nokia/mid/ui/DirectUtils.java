package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: DirectGraphics drawn
 * through MIDP 2.0 Graphics.drawRegion, and images made with Image.createImage.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	/**
	 * MIDP has no transparent mutable image, so the image is opaque, filled with the colour.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.setColor(argb & 0xffffff);
		g.fillRect(0, 0, width, height);
		return img;
	}

	private static final class Direct implements DirectGraphics {
		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			int transform;
			switch (manipulation) {
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case FLIP_HORIZONTAL | FLIP_VERTICAL:
			case 180:
				transform = Sprite.TRANS_ROT180;
				break;
			// Nokia turns counter-clockwise, MIDP clockwise.
			case 90:
				transform = Sprite.TRANS_ROT270;
				break;
			default:
				transform = Sprite.TRANS_NONE;
			}
			int w = img.getWidth(), h = img.getHeight();
			if (manipulation == 90) {
				w = img.getHeight();
				h = img.getWidth();
			}
			// drawRegion places centred and right or bottom anchors a pixel off, so the top-left
			// corner is worked out here.
			if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
			if ((anchor & Graphics.RIGHT) != 0) x -= w;
			if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
			if ((anchor & Graphics.BOTTOM) != 0) y -= h;
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
