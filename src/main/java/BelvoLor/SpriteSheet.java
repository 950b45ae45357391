/*
 * Reads a sprite description from CMain's byte reader, loads images and animations on demand,
 * draws frames with clipping and mirroring through the Nokia DirectGraphics API, and plays sounds
 * through one shared MMAPI player. loadHeader reads image names, frame rectangles and a rect
 * table; loadAnimTable then reads animation offsets, and loadAnimation later seeks to one offset
 * to build that animation. With cacheFrames set before loadHeader, each frame is copied into its
 * own image and drawFrame uses those copies instead of the sheets. The draw methods share the src,
 * dest and buffer fields as scratch space.
 */
package BelvoLor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class SpriteSheet implements PlayerListener {

	CMain main;

	// === IMAGES ===
	int imageCount;
	String[] imageNames;
	Image[] images;
	/**
	 * For each image, the first frame that uses it; loadHeader fills it only when an image index
	 * rises above every earlier one, so frames are expected grouped by ascending image.
	 */
	public int[] firstFrameOf;
	/**
	 * Per-frame copies made by buildCachedFrame; allocated only when cacheFrames is true during
	 * loadHeader.
	 */
	Image[] frameImages;
	/**
	 * True once an image's frames have been copied into frameImages; set by loadImage and cleared
	 * by unloadImage.
	 */
	boolean[] imageLoaded;
	private Image[] effectImages;
	/**
	 * Must be set before loadHeader, which allocates imageLoaded and frameImages only when it is
	 * true.
	 */
	boolean cacheFrames;

	// === MUSIC ===
	private static Player player = null;
	/**
	 * Restarts left for the current sound: 0 stops at end of media and -1 restarts without end.
	 */
	private static int loopCount = 0;

	// === FRAMES ===
	public int frameCount;
	/**
	 * All indexed by frame: source image, region in that image, anchor offset from the draw point,
	 * and size. A negative width or height means the frame is drawn mirrored on that axis, with
	 * the magnitude as the size.
	 */
	public int[] frameImageIndex;
	public short[] frameX;
	public short[] frameY;
	public short[] anchorX;
	public short[] anchorY;
	public short[] frameW;
	public short[] frameH;

	// === RECTS ===
	public int rectCount;
	public int[] rects;

	// === ANIMATIONS ===
	int animCount;
	/**
	 * Stream positions of each animation, used by loadAnimation to seek.
	 */
	int[] animOffsets;
	/**
	 * Filled lazily; a null entry means not yet read or already unloaded.
	 */
	Animation[] animations;

	// === CLIP REGION ===
	int clipY;
	int clipX;
	int clipW;
	int clipH;

	// === TRANSIENT DRAW VARS ===
	int srcY;
	int srcX;
	int srcW;
	int srcH;
	int destX;
	int destY;
	int drawFlags;
	int offsetX;
	int offsetY;
	int bufW;
	int bufH;

	public SpriteSheet(CMain main) {
		this.imageCount = 0;
		this.frameImages = null;
		this.cacheFrames = false;
		this.frameCount = 0;
		this.clipY = 0;
		this.clipX = 0;
		this.clipH = main.getScreenHeight();
		this.clipW = main.getScreenWidth();
		this.main = main;
	}

	public final void setClipRect(int x, int y, int width, int height) {
		this.clipY = y;
		this.clipX = x;
		this.clipH = height;
		this.clipW = width;
	}

	public final void fillClipRect(Graphics g, int color) {
		g.setColor(color);
		g.setClip(clipX, clipY, clipW, clipH);
		g.fillRect(clipX, clipY, clipW, clipH);
	}

	public final boolean loadHeader() throws IOException {
		// Each of the three sections starts with byte 174; a wrong byte returns false and keeps
		// whatever sections were already read.
		if (main.readUnsignedByte() != 174) {
			return false;
		}
		this.imageCount = main.readUnsignedByte();
		if (this.imageCount > 0) {
			this.imageNames = new String[this.imageCount];
			this.images = new Image[this.imageCount];
			this.firstFrameOf = new int[this.imageCount];
			for (int i = 0; i < this.imageCount; i++) {
				this.imageNames[i] = main.readString();
			}
		}

		if (main.readUnsignedByte() != 174) {
			return false;
		}
		// The frame count is a 16-bit value, while the image and rect counts are single unsigned
		// bytes, so at most 255 of each.
		this.frameCount = main.readShort();
		if (this.frameCount > 0) {
			this.frameImageIndex = new int[this.frameCount];
			this.frameX = new short[this.frameCount];
			this.frameY = new short[this.frameCount];
			this.frameW = new short[this.frameCount];
			this.frameH = new short[this.frameCount];
			this.anchorX = new short[this.frameCount];
			this.anchorY = new short[this.frameCount];
			int lastImg = -1;
			for (int i = 0; i < this.frameCount; i++) {
				// The image index is an unsigned byte and must be below imageCount, since it
				// indexes firstFrameOf.
				this.frameImageIndex[i] = main.readUnsignedByte();
				if (this.frameImageIndex[i] > lastImg) {
					this.firstFrameOf[this.frameImageIndex[i]] = i;
					lastImg = this.frameImageIndex[i];
				}
				this.frameX[i] = main.readShort();
				this.frameY[i] = main.readShort();
				this.frameW[i] = main.readShort();
				this.frameH[i] = main.readShort();
				this.anchorX[i] = main.readShort();
				this.anchorY[i] = main.readShort();
			}
		}

		if (main.readUnsignedByte() != 174) {
			return false;
		}
		this.rectCount = main.readUnsignedByte();
		if (this.rectCount > 0) {
			this.rects = new int[this.rectCount];
			for (int i = 0; i < this.rectCount; i++) {
				this.rects[i] = main.readShort();
			}
		}

		if (this.cacheFrames) {
			this.imageLoaded = new boolean[this.imageCount];
			this.frameImages = new Image[this.frameCount];
		}

		return true;
	}

	public final boolean loadAnimTable() throws IOException {
		if (this.main.readUnsignedByte() != 231) {
			return false;
		}
		this.animCount = this.main.readUnsignedByte();
		if (this.animCount > 0) {
			this.animations = new Animation[this.animCount];
			this.animOffsets = new int[this.animCount];
			for (int i = 0; i < this.animCount; i++) {
				this.animOffsets[i] = this.main.readShort();
			}
		}
		// The int after the offsets is an absolute position; seeking there leaves the reader past
		// the animation data for whatever is read next.
		this.main.seek(this.main.readInt());
		return true;
	}

	public final boolean loadImage(int index) {
		if (this.images[index] == null) {

			try {
				// A missing resource is swallowed and leaves the slot null, so draws of that
				// image's frames are skipped.
				this.images[index] = Image.createImage("/" + this.imageNames[index]);
			}

			catch (IOException e) {}

		}

		// Images 8 and 9 are never split and stay whole even in cache mode. For any other image
		// every frame gets its own copy and the sheet is dropped, so isImageLoaded then returns
		// false for it.
		if (this.cacheFrames && !this.imageLoaded[index] && index != 8 && index != 9) {
			for (int i = 0; i < this.frameCount; i++) {
				if (this.frameImageIndex[i] == index && this.frameImages[i] == null) {
					this.buildCachedFrame(i);
				}
			}

			this.images[index] = null;
			this.imageLoaded[index] = true;
		}

		return true;
	}

	public final boolean isImageLoaded(int index) {
		// Tests only the sheet, not the per-frame copies.
		return (this.images[index] != null);
	}

	public final Animation loadAnimation(int index) throws IOException {
		if (index < 0 || index >= this.animCount) {
			return null;
		}
		// A cached entry is returned without touching the reader; otherwise the reader's position
		// moves to this animation's data.
		if (this.animations[index] != null) {
			return this.animations[index];
		}

		main.seek(this.animOffsets[index]);
		if (main.readUnsignedByte() != 234) {
			// On a wrong marker nothing is stored, so a later call reads again.
			return null;
		}
		this.animations[index] = new Animation();

		// Layout: image index byte, delay short, frame count byte; each frame has duration and
		// part count bytes; each part a box count and type byte, then x, y byte pairs, so box
		// coordinates run 0 to 255.
		this.animations[index].imageIndex = main.readUnsignedByte();
		this.animations[index].delay = main.readShort();
		this.animations[index].frameCount = main.readUnsignedByte();
		this.animations[index].frames = new Frame[this.animations[index].frameCount];
		for (int j = 0; j < this.animations[index].frameCount; j++) {
			this.animations[index].frames[j] = new Frame();
			this.animations[index].frames[j].duration = main.readUnsignedByte();
			this.animations[index].frames[j].partCount = main.readUnsignedByte();
			this.animations[index].frames[j].parts = new Part[this.animations[index].frames[j].partCount];
			for (int k = 0; k < this.animations[index].frames[j].partCount; k++) {
				this.animations[index].frames[j].parts[k] = new Part();
				this.animations[index].frames[j].parts[k].boxCount = main.readUnsignedByte();
				this.animations[index].frames[j].parts[k].type = main.readUnsignedByte();
				this.animations[index].frames[j].parts[k].boxes = new Box[this.animations[index].frames[j].parts[k].boxCount];
				for (int l = 0; l < this.animations[index].frames[j].parts[k].boxCount; l++) {
					this.animations[index].frames[j].parts[k].boxes[l] = new Box();
					this.animations[index].frames[j].parts[k].boxes[l].x = main.readUnsignedByte();
					this.animations[index].frames[j].parts[k].boxes[l].y = main.readUnsignedByte();
				}
			}

		}

		// Loads the sheet through main.spriteSheet, so its frames can be drawn once this returns.
		main.spriteSheet.loadImage(this.animations[index].imageIndex);
		return this.animations[index];
	}

	public final boolean unloadImage(int index) {
		// In cache mode only the per-frame copies are freed; images 8 and 9 never get imageLoaded
		// set, so their sheets stay in images.
		if (this.cacheFrames) {
			if (this.imageLoaded[index]) {
				for (int i = 0; i < this.frameCount; i++) {
					if (this.frameImageIndex[i] == index && this.frameImages[i] != null) {
						this.frameImages[i] = null;
					}
				}
				this.imageLoaded[index] = false;
			}
		}
		else if (this.images[index] != null) {
			this.images[index] = null;
		}
		System.gc();
		return true;
	}

	public final boolean unloadAnimation(int index) {
		if (this.animations[index] != null) {
			if (this.animations[index].imageIndex >= 0) {
				this.unloadImage(this.animations[index].imageIndex);
			}
			// Dropping the entry makes the next loadAnimation rebuild it from the stream.
			this.animations[index] = null;
		}
		System.gc();
		return true;
	}

	public final void drawFrame(Graphics g, int frameIndex, int x, int y) {
		if (frameIndex < 0 || frameIndex >= this.frameCount) {
			return;
		}
		if (this.cacheFrames) {
			if (this.frameImages[frameIndex] == null) {
				return;
			}
			// The copy already holds mirrored pixels, so only the anchor is applied: subtracted
			// for normal frames, added when the size is negative.
			this.destX = ((this.frameW[frameIndex] < 0) ? (this.clipX + x + this.anchorX[frameIndex]) : (this.clipX + x - this.anchorX[frameIndex]));
			this.destY = ((this.frameH[frameIndex] < 0) ? (this.clipY + y + this.anchorY[frameIndex]) : (this.clipY + y - this.anchorY[frameIndex]));
			g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
			g.drawImage(this.frameImages[frameIndex], this.destX, this.destY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		else {
			Image img = this.images[this.frameImageIndex[frameIndex]];
			if (img == null) {
				return;
			}
			this.drawFlags = 0;
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// src values are the frame's screen rectangle relative to the clip origin; destX is
			// where the whole sheet goes so the frame's region lands there. Example: x 100,
			// anchorX 5, frameX 40, width 20, clipX 0 give srcX 95, srcW 20 and destX 55, so sheet
			// column 40 falls on screen column 95.
			if (this.frameW[frameIndex] > 0) {
				this.srcX = x - this.anchorX[frameIndex];
				this.srcW = this.frameW[frameIndex];
				this.destX = this.clipX + x - (this.frameX[frameIndex] + this.anchorX[frameIndex]);
			}
			else {
				this.srcX = x + this.anchorX[frameIndex];
				this.srcW = -this.frameW[frameIndex];
				// Once flipped the sheet's columns are reversed, so the frame's offset is counted
				// from the sheet's right edge.
				this.destX = this.clipX + x - (this.images[this.frameImageIndex[frameIndex]].getWidth() - (this.frameX[frameIndex] + this.anchorX[frameIndex]));
				this.drawFlags |= DirectGraphics.FLIP_HORIZONTAL;
			}
			if (this.frameH[frameIndex] > 0) {
				this.srcY = y - this.anchorY[frameIndex];
				this.srcH = this.frameH[frameIndex];
				this.destY = this.clipY + y - (this.frameY[frameIndex] + this.anchorY[frameIndex]);
			}
			else {
				this.srcY = y + this.anchorY[frameIndex];
				this.srcH = -this.frameH[frameIndex];
				this.destY = this.clipY + y - (this.images[this.frameImageIndex[frameIndex]].getHeight() - (this.frameY[frameIndex] + this.anchorY[frameIndex]));
				this.drawFlags |= DirectGraphics.FLIP_VERTICAL;
			}

			// Frames wholly outside the clip rectangle draw nothing.
			if (this.srcX + this.srcW < 0 || this.srcY + this.srcH < 0 || this.srcX >= this.clipW || this.srcY >= this.clipH) {
				return;
			}
			// Partly visible frames are trimmed to the clip, e.g. srcX -3 with srcW 20 becomes
			// srcX 0, srcW 17.
			if (this.srcX < 0) {
				this.srcW += this.srcX;
				this.srcX = 0;
			}
			if (this.srcY < 0) {
				this.srcH += this.srcY;
				this.srcY = 0;
			}
			if (this.srcX + this.srcW > this.clipW) {
				this.srcW = this.clipW - this.srcX;
			}
			if (this.srcY + this.srcH > this.clipH) {
				this.srcH = this.clipH - this.srcY;
			}
			// This clip limits the whole-sheet draw to the frame's rectangle.
			g.setClip(this.clipX + this.srcX, this.clipY + this.srcY, this.srcW, this.srcH);
			if (this.srcH <= 0 || this.srcW <= 0) {
				return;
			}

			if (drawFlags == (DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL)) {
				// flipped both ways: draw the pre-rendered copy from initEffectImages
				int effectIndex = 0;
				// Any frame index not listed uses slot 0; these copies are drawn centred on x, y
				// rather than at destX, destY.
				switch (frameIndex) {
					case 108 : effectIndex = 6; break;
					case 112 : effectIndex = 7; break;
					case 75 : effectIndex = 1; break;
					case 87 : effectIndex = 2; break;
					case 99 : effectIndex = 5; break;
					case 91 : effectIndex = 3; break;
					case 95 : effectIndex = 4; break;
					case 122 : effectIndex = 8; break;
					case 31 : effectIndex = 0; break;
				}
				dg.drawImage(this.effectImages[effectIndex], x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
				return;
			}

			dg.drawImage(img, this.destX, this.destY, Graphics.TOP | Graphics.LEFT, this.drawFlags);
			return;
		}
	}

	public final void drawFrameAt(Graphics g, int frameIndex, int worldX, int worldY, int hueIndex) {
		if (frameIndex < 0 || frameIndex >= this.frameCount) {
			return;
		}
		Image img = this.images[this.frameImageIndex[frameIndex]];
		if (img == null) {
			return;
		}
		// Sizes are used as stored, with no mirroring. When hueIndex names an image in range, that
		// image is drawn in place of the frame's own sheet at the same position.
		this.srcX = worldX - this.anchorX[frameIndex];
		this.srcW = this.frameW[frameIndex];
		this.srcY = worldY - this.anchorY[frameIndex];
		this.srcH = this.frameH[frameIndex];
		this.destX = worldX - (this.frameX[frameIndex] + this.anchorX[frameIndex]);
		this.destY = worldY - (this.frameY[frameIndex] + this.anchorY[frameIndex]);
		g.setClip(this.clipX + this.srcX, this.clipY + this.srcY, this.srcW, this.srcH);
		g.drawImage((hueIndex >= 0 && hueIndex < this.imageCount) ? this.images[hueIndex] : this.images[this.frameImageIndex[frameIndex]], this.clipX + this.destX, this.clipY + this.destY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Stops any current sound first, and plays nothing unless hud.soundOn is set. Indexes above
	 * 4 play a single tone; the rest play a MIDI resource.
	 */
	public final void playSound(int index) {
		stopSound();

		if (main.hud.soundOn) {
			if (index > 4) {
				try {
					loopCount = 0;
					player = Manager.createPlayer("device://tone");
					player.realize();
					// note played by the tone sequence
					int note = 0;
					// The sequence sets tempo 30 and volume 100, plays the note for 8 and rests
					// for 8; indexes above 7 keep note 0.
					switch (index) {
						case 5 : note = 56; break;
						case 6 : note = 48; break;
						case 7 : note = 64; break;
					}

					byte tone[] = {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.SET_VOLUME, 100, (byte) note, 8, ToneControl.SILENCE, 8};
					((ToneControl) player.getControl("ToneControl")).setSequence(tone);

				}

				catch (IOException e) {}

				catch (MediaException e) {}
			}

			else {

				InputStream stream = null;
				loopCount = 0;
				if (index == 3 || index == 4) {
					// Indexes 3 and 4 loop without end through playerUpdate.
					loopCount = -1;
				}
				StringBuffer path;
				(path = new StringBuffer("/m.mid")).insert(2, index);

				try {
					stream = this.getClass().getResourceAsStream(path.toString());
				}

				catch (Exception e) {}

				try {
					player = Manager.createPlayer(stream, "audio/midi");
				}

				catch (MediaException e) {}

				catch (IOException e) {}

				// A created player owns the stream; after a failure it is closed here.
				if (player == null && stream != null) try { stream.close(); } catch (IOException e) {}
			}
			if (player != null) {
				try {
					player.addPlayerListener(this);
					// Each start plays once, so END_OF_MEDIA reaches playerUpdate, which does the
					// looping.
					player.setLoopCount(1);
					player.start();
				}

				catch (MediaException e) {
					// A failed start leaves the player set; the next playSound or stopSound
					// releases it.
					return;
				}

			}
		}
	}

	/**
	 * Static because the player is shared. deallocate and close free the device, and null marks
	 * that no sound is playing.
	 */
	public static void stopSound() {
		if (player != null) {
			try {
				player.stop();
			}

			catch (MediaException e) {}

			player.deallocate();
			player.close();
			player = null;
			System.gc();
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// The event constant is compared by reference. loopCount 0 stops the sound, -1 restarts it
		// each time, and a positive count restarts and counts down.
		if (event == PlayerListener.END_OF_MEDIA) {
			if (loopCount != -1 && loopCount <= 0) {
				stopSound();
			}

			else {
				try {
					SpriteSheet.player.stop();
					SpriteSheet.player.start();
				}

				catch (MediaException e) {}

				if (loopCount > 0) {
					loopCount--;
				}
			}
		}
	}

	private void buildCachedFrame(int frameIndex) {
		this.drawFlags = 0;
		int imageIndex = this.frameImageIndex[frameIndex];
		// Makes a buffer the frame's size and draws the sheet shifted so the frame's region starts
		// at 0,0; e.g. frameX 40, width 20 gives a 20-wide buffer with the sheet at x -40.
		// Mirrored frames count the offset from the sheet's right edge.
		if (this.frameW[frameIndex] > 0) {
			this.bufW = this.frameW[frameIndex];
			this.offsetX = -this.frameX[frameIndex];
		}
		else {
			this.bufW = -this.frameW[frameIndex];
			this.offsetX = -(this.images[imageIndex].getWidth() - this.frameX[frameIndex]);
			this.drawFlags |= DirectGraphics.FLIP_HORIZONTAL;
		}
		if (this.frameH[frameIndex] > 0) {
			this.bufH = this.frameH[frameIndex];
			this.offsetY = -this.frameY[frameIndex];
		}
		else {
			this.bufH = -this.frameH[frameIndex];
			this.offsetY = -(this.images[imageIndex].getHeight() - this.frameY[frameIndex]);
			this.drawFlags |= DirectGraphics.FLIP_VERTICAL;
		}
		// Created with ARGB 0, so pixels the sheet does not cover stay transparent.
		this.frameImages[frameIndex] = DirectUtils.createImage(this.bufW, this.bufH, 0);
		Graphics graphics = this.frameImages[frameIndex].getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		graphics.setClip(0, 0, this.bufW, this.bufH);
		dg.drawImage(this.images[imageIndex], this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT, this.drawFlags);
	}

	/**
	 * Copies a region of images[4] at fixed offsets, then rotates it by 180 or 90 degrees.
	 * images[4] must be loaded.
	 */
	private void createEffectImage(int frameIndex, int effectIndex) {
		Image src = null;
		// The frame's size with any mirroring sign removed.
		int w = Math.abs(this.frameW[frameIndex]);
		int h = Math.abs(this.frameH[frameIndex]);
		int offX = 0;
		int offY = 0;
		// 180 and 90 are DirectGraphics rotation values; frames 108 and 112 turn by 90, the rest
		// by 180.
		int flags = 180;
		switch (frameIndex) {
			case 122 : offX = -32; offY = -107; break;
			case 108 : offX = -64; offY = -88; flags = 90; break;
			case 112 : offX = -208; offY = -87; flags = 90; break;
			case 87 : offX = -240; offY = -102; break;
			case 75 : offX = -48; offY = -91; break;
			case 31 : offX = 0; offY = -87; break;
			case 91 : offX = 0; offY = -103; break;
			case 99 : offX = -96; offY = -103; break;
			case 95 : offX = -80; offY = -103; break;
		}

		// The region is copied into a plain mutable image first, then redrawn rotated into a
		// transparent one.
		src = Image.createImage(w, h);
		Graphics tmpG = src.getGraphics();
		tmpG.drawImage(this.images[4], offX, offY, Graphics.TOP | Graphics.LEFT);

		this.effectImages[effectIndex] = DirectUtils.createImage(w, h, 0);
		DirectGraphics dg = DirectUtils.getDirectGraphics(this.effectImages[effectIndex].getGraphics());
		dg.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT, flags);
	}

	public final void initEffectImages() {
		// Slots 0 to 8 are filled in the order drawFrame's switch expects; images[4] must already
		// be loaded.
		this.effectImages = new Image[10];
		createEffectImage(31, 0);
		createEffectImage(75, 1);
		createEffectImage(87, 2);
		createEffectImage(91, 3);
		createEffectImage(95, 4);
		createEffectImage(99, 5);
		createEffectImage(108, 6);
		createEffectImage(112, 7);
		createEffectImage(122, 8);
		System.gc();
	}

	public final void freeEffectImages() {
		// Does nothing when the images were never built or are already freed.
		if (this.effectImages != null) {
			for (int i = 0; i < this.effectImages.length; i++) {
				this.effectImages[i] = null;
			}
			this.effectImages = null;
			System.gc();
		}
	}

	/**
	 * One animation as read by loadAnimation: frames, each holding parts, each holding x, y byte
	 * pairs.
	 */
	static final class Animation {
		int imageIndex;
		short delay;
		int frameCount;
		Frame[] frames;
	}

	static final class Frame {
		int duration;
		int partCount;
		Part[] parts;
	}

	static final class Part {
		int boxCount;
		int type;
		Box[] boxes;
	}

	static final class Box {
		int x;
		int y;
	}
}
