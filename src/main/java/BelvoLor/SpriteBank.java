package BelvoLor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Holds the images, frames and animations read from one sprite file, draws frames with flips and
 * clipping, and plays sounds. It listens to its own player so that sound repeats are counted here
 * rather than by the player.
 */
public final class SpriteBank implements PlayerListener {
	CMain main;
	/** Number of images in the bank. */
	int imageCount;
	/** Resource names of the images. */
	String[] imageNames;
	Image[] images;
	/** Index of the first frame that uses each image. */
	public int[] firstFrameOfImage;
	/** Pre-flipped frame images, used when {@link #cacheFlippedFrames} is set. */
	Image[] flippedFrames = null;
	/** Whether the frames of an image have been turned into pre-flipped images. */
	boolean[] imageFlipped;
	/** Rotated images for the frames that are flipped both ways. */
	private Image[] effectImages;
	/** Draw frames from pre-flipped images instead of flipping them while drawing. */
	boolean cacheFlippedFrames = false;
	/** Media player for the sound currently playing. */
	private static Player soundPlayer = null;
	/** Remaining replays of the current sound; -1 loops forever. */
	private static int loopCount = 0;
	/** Number of frames in the bank. */
	public int frameCount;
	/** Array of image indexes for each frame in the bank. */
	public int[] frameImage;
	/** Array of hotspot X values for each frame in the bank. */
	public short[] originX;
	/** Array of hotspot Y values for each frame in the bank. */
	public short[] originY;
	/** Array of drawing offset X values for each frame in the bank. */
	public short[] offsetX;
	/** Array of drawing offset Y values for each frame in the bank. */
	public short[] offsetY;
	/** Array of frame widths for each frame in the bank. Negative for flipped frames. */
	public short[] frameWidth;
	/** Array of frame heights for each frame in the bank. Negative for flipped frames. */
	public short[] frameHeight;
	/** Number of entries in {@link #clipIds}. */
	public int clipCount;
	/** Values read from the third header section. */
	public int[] clipIds;
	/** Number of animations in the bank. */
	int animCount;
	/** File positions of the animation definitions. */
	int[] animOffsets;
	Anim[] anims;

	// Current clipping rectangle
	int clipY;
	int clipX;
	int clipH;
	int clipW;
	// Scratch values used while drawing
	int drawY;
	int drawX;
	int drawW;
	int drawH;
	int imageX;
	int imageY;
	int flags;
	int flipOffX;
	int flipOffY;
	int flipW;
	int flipH;

	/**
	 * The clipping rectangle starts as the whole screen until setClipRect is called.
	 */
	public SpriteBank(CMain main) {
		this.frameCount = 0;
		this.clipX = 0;
		this.clipY = 0;
		this.clipW = main.getScreenWidth();
		this.clipH = main.getScreenHeight();
		this.main = main;
	}

	/**
	 * <p>Sets the current clipping rectangle used by the drawing functions.</p>
	 * @param x Starting X coordinate of clipping rectangle.
	 * @param y Starting Y coordinate of clipping rectangle.
	 * @param w Width of clipping rectangle.
	 * @param h Height of clipping rectangle.
	 */
	public final void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/**
	 * <p>Fills the current clipping rectangle with the specified colour. The alpha component is ignored.</p>
	 * @param g The object to draw onto.
	 * @param c The colour to use for filling the rectangle.
	 */
	public final void fillClipRect(Graphics g, int c) {
		g.setColor(c);
		g.setClip(clipX, clipY, clipW, clipH);
		g.fillRect(clipX, clipY, clipW, clipH);
	}

	/**
	 * <p>Loads the file header from the stream.</p>
	 * <p>The whole file should be loaded sequentially, ie. do not seek the stream before calling this function.</p>
	 * @throws java.io.IOException Error while reading from file.
	 * @return <code>true</code> if header was loaded successfully, <code>false</code> if a section marker is wrong.
	 */
	public final boolean loadHeader() throws java.io.IOException {
		// Check magic byte.
		if (main.readByte() != 0xAE) return false;
		
		// Read in the number of images and an array of all image names.
		this.imageCount = main.readByte();
		if (this.imageCount > 0) {
			this.imageNames = new String[this.imageCount];
			images = new Image[this.imageCount];
			firstFrameOfImage = new int[this.imageCount];
			for (int i = 0; i < this.imageCount; i++)
				this.imageNames[i] = main.readString();
		}
		
		// Check magic byte.
		if (main.readByte() != 0xAE) return false;
		
		// Load length of frame sequence.
		this.frameCount = main.readShort();
		if (this.frameCount > 0) {
			// Initialise all the frame arrays. 
			this.frameImage = new int[this.frameCount];
			this.originX = new short[this.frameCount];
			this.originY = new short[this.frameCount];
			this.frameWidth = new short[this.frameCount];
			this.frameHeight = new short[this.frameCount];
			this.offsetX = new short[this.frameCount];
			this.offsetY = new short[this.frameCount];
			// Highest image index seen so far. Frames must be grouped by ascending image index,
			// e.g. images 0,0,1,1,2 give firstFrameOfImage {0,2,4}. An image whose frames come
			// after a higher index is never recorded.
			int highestImage = -1;
			// Read in the frame sequence.
			for (int i = 0; i < this.frameCount; i++) {
				this.frameImage[i] = main.readByte();
				if (this.frameImage[i] > highestImage) {
					// Every frame's image index must be below imageCount. With no images,
					// firstFrameOfImage is null.
					firstFrameOfImage[this.frameImage[i]] = i;
					highestImage = this.frameImage[i];
				}
				this.originX[i] = main.readShort();
				this.originY[i] = main.readShort();
				this.frameWidth[i] = main.readShort();
				this.frameHeight[i] = main.readShort();
				this.offsetX[i] = main.readShort();
				this.offsetY[i] = main.readShort();
			}
		}
		
		// Check magic byte.
		if (main.readByte() != 0xAE) return false;
		
		// Load the clip values.
		clipCount = main.readByte();
		if (clipCount > 0) {
			clipIds = new int[clipCount];
			for (int i = 0; i < clipCount; i++)
				clipIds[i] = main.readShort();
		}
		
		// cacheFlippedFrames must be set before this call, or loadImage and drawFrame have no
		// arrays to use.
		if (cacheFlippedFrames) {
			imageFlipped = new boolean[imageCount];
			flippedFrames = new Image[frameCount];
		}
		
		return true;
	}

	/**
	 * Reads the animation table that follows the header, then skips the definitions. They are read
	 * on demand by getAnim.
	 */
	public final boolean loadAnimations() throws java.io.IOException {
		if (main.readByte() != 0xE7) return false;
		animCount = main.readByte();
		if (animCount > 0) {
			anims = new Anim[animCount];
			animOffsets = new int[animCount];
			for (int i = 0; i < animCount; i++)
				animOffsets[i] = main.readUShort();
		}
		// The stored value is the file position where sequential reading continues, past the
		// animation definitions.
		main.seekTo(main.readUShort());
		return true;
	}

	/** Loads and flips an image. */
	public final boolean loadImage(int imgNum) {
		// A failed load leaves the entry null, so isImageLoaded reports false and drawFrame draws
		// nothing.
		if (images[imgNum] == null) try {
			images[imgNum] = Image.createImage("/" + imageNames[imgNum]);
		} catch (java.io.IOException e) {
		}
		// Images 8 and 9 are never cut into per-frame images and keep their source image.
		if (cacheFlippedFrames && !imageFlipped[imgNum] && imgNum != 8 && imgNum != 9) {
			for (int i = 0; i < frameCount; i++)
				if (frameImage[i] == imgNum && flippedFrames[i] == null)
					createFlippedFrame(i);
			// Only the per-frame images are kept after cutting, so drawing in this mode reads
			// flippedFrames only.
			images[imgNum] = null;
			imageFlipped[imgNum] = true;
		}
		return true;
	}

	/** Checks if an image will be immediately available for blitting. */
	public final boolean isImageLoaded(int imgNum) {
		return images[imgNum] != null;
	}

	/** Loads an animation definition from the file. */
	public final Anim getAnim(int animNum) throws java.io.IOException {
		if ((animNum >= 0) && (animNum < animCount)) {
			// Return the animation if it is already loaded.
			if (anims[animNum] != null) return anims[animNum];
			// Seek to the animation definition in the file.
			main.seekTo(animOffsets[animNum]);
			// Check the magic byte.
			if (main.readByte() != 0xEA) return null;
			anims[animNum] = new Anim();
			// Read in the image index and general animation data.
			anims[animNum].imageIndex = main.readByte();
			anims[animNum].speed = main.readShort();
			anims[animNum].frameCount = main.readByte();
			// Create a new frame array with the determined size, and load in the frames.
			anims[animNum].frames = new Frame[anims[animNum].frameCount];
			for (int i = 0; i < anims[animNum].frameCount; i++) {
				anims[animNum].frames[i] = new Frame();
				anims[animNum].frames[i].delay = main.readByte();
				anims[animNum].frames[i].clipCount = main.readByte();
				anims[animNum].frames[i].clips = new Clip[anims[animNum].frames[i].clipCount];
				for (int j = 0; j < anims[animNum].frames[i].clipCount; j++) {
					anims[animNum].frames[i].clips[j] = new Clip();
					anims[animNum].frames[i].clips[j].partCount = main.readByte();
					anims[animNum].frames[i].clips[j].id = main.readByte();
					anims[animNum].frames[i].clips[j].parts = new Part[anims[animNum].frames[i].clips[j].partCount];
					for (int k = 0; k < anims[animNum].frames[i].clips[j].partCount; k++) {
						anims[animNum].frames[i].clips[j].parts[k] = new Part();
						anims[animNum].frames[i].clips[j].parts[k].x = main.readByte();
						anims[animNum].frames[i].clips[j].parts[k].y = main.readByte();
					}
				}
			}
			main.sprites.loadImage(anims[animNum].imageIndex);
			return anims[animNum];
		}
		else return null;
	}

	/** Unloads an image. */
	public final boolean unloadImage(int imgNum) {
		if (cacheFlippedFrames) {
			if (imageFlipped[imgNum]) {
				for (int i = 0; i < frameCount; i++)
					if (frameImage[i] == imgNum && flippedFrames[i] != null)
						flippedFrames[i] = null;
				imageFlipped[imgNum] = false;
			}
		} else {
			if (images[imgNum] != null)
				images[imgNum] = null;
		}
		System.gc();
		return true;
	}

	/** Unloads an animation and possibly its associated image. */
	public final boolean unloadAnim(int animNum) {
		if (anims[animNum] != null) {
			// A negative image index means the animation has no image to release.
			if (anims[animNum].imageIndex >= 0)
				this.unloadImage(anims[animNum].imageIndex);
			anims[animNum] = null;
		}
		System.gc();
		return true;
	}

	/**
	 * <p>Draws a frame to a graphics object of choice at the specified coordinates.</p>
	 * @param g The object to draw onto.
	 * @param frame Number of the frame.
	 * @param x Drawing X coordinate - NOT top-left X coordinate.
	 * @param y Drawing Y coordinate - NOT top-left Y coordinate.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		if ((frame < 0) || frame >= frameCount) return;
		if (cacheFlippedFrames) {
			if (flippedFrames[frame] == null) return;
			// A mirrored frame mirrors its offset, so the offset is added instead of subtracted.
			if (frameWidth[frame] < 0)
				imageX = clipX + (x + offsetX[frame]);
			else
				imageX = clipX + (x - offsetX[frame]);
			if (frameHeight[frame] < 0)
				imageY = clipY + (y + offsetY[frame]);
			else
				imageY = clipY + (y - offsetY[frame]);
			g.setClip(clipX, clipY, clipW, clipH);
			g.drawImage(flippedFrames[frame], imageX, imageY, Graphics.TOP | Graphics.LEFT);
		} else {
			if (images[frameImage[frame]] == null) return;
			
			flags = 0;
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			
			if (frameWidth[frame] > 0) {
				drawX = x - offsetX[frame];
				drawW = frameWidth[frame];
				// The whole source image is placed so the frame's region lands at drawX, and the
				// clip below hides the rest. Example: originX 32, offsetX 5, x 100 gives drawX 95
				// and imageX 63, so image column 32 falls on 95.
				imageX = clipX + (x - (originX[frame] + offsetX[frame]));
			} else {
				drawX = x + offsetX[frame];
				drawW = -frameWidth[frame];
				imageX = clipX + (x - (images[frameImage[frame]].getWidth() - (originX[frame] + offsetX[frame])));
				flags |= DirectGraphics.FLIP_HORIZONTAL;
			}
			if (frameHeight[frame] > 0) {
				drawY = y - offsetY[frame];
				drawH = frameHeight[frame];
				imageY = clipY + (y - (originY[frame] + offsetY[frame]));
			} else {
				drawY = y + offsetY[frame];
				drawH = -frameHeight[frame];
				imageY = clipY + (y - (images[frameImage[frame]].getHeight() - (originY[frame] + offsetY[frame])));
				flags |= DirectGraphics.FLIP_VERTICAL;
			}
			
			// drawX/drawY are relative to the clip rectangle; clipX/clipY are added only when
			// setting the clip.
			if ((drawX + drawW < 0) || (drawY + drawH < 0) || (drawX >= clipW) || (drawY >= clipH)) return;
			
			// Clipping
			if (drawX < 0) {
				drawW += drawX;
				drawX = 0;
			}
			if (drawY < 0) {
				drawH += drawY;
				drawY = 0;
			}
			if (drawX + drawW > clipW) drawW = clipW - drawX;
			if (drawY + drawH > clipH) drawH = clipH - drawY;
			
			g.setClip(clipX + drawX, clipY + drawY, drawW, drawH);
			
			if ((drawH <= 0) || (drawW <= 0)) return;
			// These frames are drawn from effectImages, so loadEffects must have run first. A frame
			// not listed uses index 0.
			if (flags == (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL)) {
				// Frames flipped both ways are drawn from the prebuilt effect images.
				int frameIndex = 0;
				switch (frame) {
				case 31:
					frameIndex = 0;
					break;
				case 75:
					frameIndex = 1;
					break;
				case 87:
					frameIndex = 2;
					break;
				case 91:
					frameIndex = 3;
					break;
				case 95:
					frameIndex = 4;
					break;
				case 99:
					frameIndex = 5;
					break;
				case 108:
					frameIndex = 6;
					break;
				case 112:
					frameIndex = 7;
					break;
				case 122:
					frameIndex = 8;
					break;
				}
				
				dg.drawImage(effectImages[frameIndex], x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else {
				dg.drawImage(images[frameImage[frame]], imageX, imageY, Graphics.TOP | Graphics.LEFT, flags);
			}
		}
	}

	/** Draws a specific part of a frame to a graphics object of choice at the specified coordinates. */
	public final void drawFramePart(Graphics g, int frame, int x, int y, int part) {
		if ((frame < 0) || frame >= frameCount) return;
		if (images[frameImage[frame]] == null) return;

		drawX = x - offsetX[frame];
		drawW = frameWidth[frame];
		drawY = y - offsetY[frame];
		drawH = frameHeight[frame];
		imageX = x - (originX[frame] + offsetX[frame]);
		imageY = y - (originY[frame] + offsetY[frame]);
		g.setClip(clipX + drawX, clipY + drawY, drawW, drawH);
		
		// An in-range part draws that image through this frame's window; otherwise the frame's own
		// image is used. No flip flags are applied here.
		if ((part >= 0) && (part < imageCount))
			g.drawImage(images[part], clipX + imageX, clipY + imageY, Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(images[frameImage[frame]], clipX + imageX, clipY + imageY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * <p>Plays an embedded sound. This function uses the MIDP 2 MMAPI.</p>
	 * @param num Sound number: values up to 4 play the MIDI resource <code>/m&lt;num&gt;.mid</code>, 5 to 7 play a short tone.
	 */
	public final void playSound(int num) {
		// Stop any sound that is still playing.
		stopSound();
		// Only load a new sound if sounds are not disabled.
		if (!main.gameState.soundOn) return;
		// Form a MIDI file name, get it as a stream, and load it.
		if (num <= 4) {
			java.io.InputStream midiStream = null;
			// Number of replays: 0 means play once, -1 means loop.
			loopCount = 0;
			if (num == 3 || num == 4) loopCount = -1;
			// The number goes after "/m", e.g. 3 gives "/m3.mid".
			StringBuffer soundFile = new StringBuffer("/m.mid");
			soundFile.insert(2, num);
			try {
				midiStream = this.getClass().getResourceAsStream(soundFile.toString());
			} catch (Exception e) {
			}
			try {
				soundPlayer = Manager.createPlayer(midiStream, "audio/midi");
			} catch (javax.microedition.media.MediaException e) {
			} catch (java.io.IOException e) {
			}
			// A created player owns the stream; after a failure it is closed here.
			if (soundPlayer == null && midiStream != null) try { midiStream.close(); } catch (java.io.IOException e) { }
		} else {
			loopCount = 0;
			byte[] sequence = new byte[10];
			int note = 0;
			try {
				soundPlayer = Manager.createPlayer("device://tone");
				soundPlayer.realize();
				switch (num) {
				case 5:
					note = 56;
					break;
				case 6:
					note = 48;
					break;
				case 7:
					note = 64;
					break;
				}
				sequence[0] = ToneControl.VERSION;
				sequence[1] = 1;
				sequence[2] = ToneControl.TEMPO;
				// ToneControl tempo is beats per minute divided by 4, so 0x1e (30) gives 120 bpm.
				sequence[3] = 0x1e;
				sequence[4] = ToneControl.SET_VOLUME;
				sequence[5] = 0x64;
				sequence[6] = (byte)note;
				// At the default resolution of 64 per whole note, 8 is an eighth note, 0.25 s at
				// 120 bpm, followed by an equal silence.
				sequence[7] = 8;
				sequence[8] = ToneControl.SILENCE;
				sequence[9] = 8;
				ToneControl tc = (ToneControl)soundPlayer.getControl("ToneControl");
				tc.setSequence(sequence);
			} catch (java.io.IOException e) {
			} catch (javax.microedition.media.MediaException e) {
			}
		}
		if (soundPlayer != null)
			try {
				soundPlayer.addPlayerListener(this);
				// The player plays once per start. Repeats come from playerUpdate using loopCount.
				// MMAPI accepts setLoopCount only before start.
				soundPlayer.setLoopCount(1);
				soundPlayer.start();
			} catch (javax.microedition.media.MediaException e) {
			}
	}

	/** Stops the currently playing sound. */
	public static void stopSound() {
		// The player is static, so only one sound plays at a time across all banks.
		if (soundPlayer != null) {
			try {
				soundPlayer.stop();
			} catch (javax.microedition.media.MediaException e) {
			}
			// Deallocating and closing after stop frees the device's audio resources before a new
			// player is created.
			soundPlayer.deallocate();
			soundPlayer.close();
			soundPlayer = null;
			System.gc();
		}
	}

	/** Called if the state of the player changes. */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			// loopCount -1 restarts forever. A positive count n gives n further plays, e.g. 2
			// plays the sound three times in all.
			if (loopCount != -1 && loopCount <= 0) {
				stopSound();
			} else {
				try {
					soundPlayer.stop();
					soundPlayer.start();
				} catch (javax.microedition.media.MediaException e) {
				}
				if (loopCount > 0) {
					loopCount--;
				}
			}
		}
	}

	// Misc. functions
	/** Creates a pre-flipped image for one frame from its associated image. */
	private void createFlippedFrame(int frame) {
		flags = 0;
		Graphics g = null;
		int imageIndex = frameImage[frame];
		
		if (frameWidth[frame] > 0) {
			flipW = frameWidth[frame];
			flipOffX = -originX[frame];
		} else {
			flipW = -frameWidth[frame];
			flipOffX = -(images[imageIndex].getWidth() - originX[frame]);
			flags |= DirectGraphics.FLIP_HORIZONTAL;
		}
		if (frameHeight[frame] > 0) {
			flipH = frameHeight[frame];
			flipOffY = -originY[frame];
		} else {
			flipH = -frameHeight[frame];
			flipOffY = -(images[imageIndex].getHeight() - originY[frame]);
			flags |= DirectGraphics.FLIP_VERTICAL;
		}
		
		// ARGB 0 makes the new image fully transparent. Drawing the source at minus the frame's
		// origin keeps only the frame's region, e.g. originX 40 and width 16 put source columns 40
		// to 55 into the image.
		flippedFrames[frame] = DirectUtils.createImage(flipW, flipH, 0);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g = flippedFrames[frame].getGraphics());
		g.setClip(0, 0, flipW, flipH);
		dg.drawImage(images[imageIndex], flipOffX, flipOffY, Graphics.TOP | Graphics.LEFT, flags);
	}

	/** Builds a rotated copy of a region of image 4 for one frame that is flipped both ways. */
	private void buildEffectImage(int frame, int index) {
		// difX/difY are minus the frame's top-left in image 4, e.g. frame 122 starts at (32, 107).
		int difX = 0, difY = 0;
		int frameW = Math.abs(frameWidth[frame]), frameH = Math.abs(frameHeight[frame]);
		// Rotating by 180 degrees gives the same result as flipping both ways.
		int rotation = 180;
		Image img = null;
		Graphics g = null;
		switch (frame) {
		case 122:
			difX = -32;
			difY = -107;
			break;
		case 108:
			difX = -64;
			difY = -88;
			rotation = 90;
			break;
		case 112:
			difX = -208;
			difY = -87;
			rotation = 90;
			break;
		case 91:
			difX = 0;
			difY = -103;
			break;
		case 95:
			difX = -80;
			difY = -103;
			break;
		case 87:
			difX = -240;
			difY = -102;
			break;
		case 99:
			difX = -96;
			difY = -103;
			break;
		case 75:
			difX = -48;
			difY = -91;
			break;
		case 31:
			difX = 0;
			difY = -87;
			break;
		}
		// First of all, copy the frame's region of image 4 into a mutable image.
		img = Image.createImage(frameW, frameH);
		g = img.getGraphics();
		// images[4] must be loaded when this runs. In cache mode loadImage drops it after cutting
		// frames.
		g.drawImage(images[4], difX, difY, Graphics.TOP | Graphics.LEFT);
		// Then draw it rotated into a transparent image.
		effectImages[index] = DirectUtils.createImage(frameW, frameH, 0);
		g = effectImages[index].getGraphics();
		DirectUtils.getDirectGraphics(g).drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT, rotation);
	}

	/**
	 * The indexes passed here must match the frame-to-index switch in drawFrame.
	 */
	public final void loadEffects() {
		effectImages = new Image[10];
		buildEffectImage(31, 0);
		buildEffectImage(75, 1);
		buildEffectImage(87, 2);
		buildEffectImage(91, 3);
		buildEffectImage(95, 4);
		buildEffectImage(99, 5);
		buildEffectImage(108, 6);
		buildEffectImage(112, 7);
		buildEffectImage(122, 8);
		System.gc();
	}

	/**
	 * After this, frames flipped both ways cannot be drawn until loadEffects runs again.
	 */
	public final void releaseEffects() {
		if (effectImages != null) {
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = null;
			}
			effectImages = null;
			System.gc();
		}
	}

	static class Anim {
		// Image number.
		int imageIndex;
		// Animation speed.
		short speed;
		// Number of frames in the animation.
		int frameCount;
		// Set of frames in the animation.
		Frame[] frames;
	}

	static class Frame {
		// Delay for this frame.
		int delay;
		// Number of clips in the frame.
		int clipCount;
		// Set of clips that make up the frame.
		Clip[] clips;
	}

	static class Clip {
		// Number of parts within the clip.
		int partCount;
		// ID of the clip.
		int id;
		// Set of parts grouped together to form the clip.
		Part[] parts;
	}

	static class Part {
		// X value of the part.
		int x;
		// Y value of the part.
		int y;
	}
}
