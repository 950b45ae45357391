package BelvoLor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSoundManager implements javax.microedition.media.PlayerListener {
   /** The backing field for the reference to the main class */
   CMain main;

   /** Image table */
   int imageCount = 0;

   String[] imageNames;

   Image[] images;
   public int[] firstFrameOfImage; // maps image ID to first frame that uses it

   /** Pre-flipped frames */
   Image[] frameImages = null;
   boolean[] imageLoaded;

   boolean keepImages = true;

   /** All the game's sounds */
   int soundCount = 0;
   Sound[] sounds;
   /** Background music player*/
   private static javax.microedition.media.Player musicPlayer = null;
   /** Music loops left*/
   private static int musicLoopsLeft;

   /** Frame table */
   public int frameCount = 0;
   public int[] frameImageId;
   public short[] frameSrcX, frameSrcY;
   public short[] frameOffX, frameOffY;
   public short[] frameW, frameH;

   public int spriteIdCount;
   public int[] spriteIds;

   /** Animation table */
   int animCount;
   int[] animOffsets;
   Animation[] animations;

   /** Clipping */
   int clipY = 0, clipX = 0;
   int clipW, clipH;

   /** Drawing */
   int drawY, drawX, drawW, drawH;
   int posX, posY;
   int drawFlags;

   /** Image flipping */
   int bufOffX, bufOffY, bufW, bufH;

   /** An animation: its image, speed and frames */
   static final class Animation {
      int imageIndex;
      short speed;
      int frameCount;
      AnimationFrame[] frames;
   }

   /** One frame of an animation */
   static final class AnimationFrame {
      int duration;
      int layerCount;
      FrameLayer[] layers;
   }

   /** One layer of an animation frame */
   static final class FrameLayer {
      int partCount;
      int offset;
      FramePart[] parts;
   }

   /** One sprite part of a frame layer */
   static final class FramePart {
      int spriteId;
      int flags;
   }

   /** Constructor */
   public SpriteSoundManager(CMain main) {
      clipH = main.getScreenHeight();
      clipW = main.getScreenWidth();
      this.main = main;
      System.out.println("Media class instanced");
      initSounds();
   }

   /** Sets clipping rectangles */
   public final void setClipRect(int x, int y, int width, int height) {
      clipY = y;
      clipX = x;
      clipH = height;
      clipW = width;
   }

   /** Fills a given area with solid color */
   public final void fillArea(Graphics g, int color) {
      g.setColor(color);
      g.setClip(clipX, clipY, clipW, clipH);
      g.fillRect(clipX, clipY, clipW, clipH);
   }

   /** Loads images and frames from the include file */
   public final boolean load() throws IOException {
      //**** Load images ****//

      // Section identifier
      if (main.readByte() != 0xAE)
         return false;

      // Number of images
      imageCount = main.readByte();

      if (imageCount > 0) {
         // Create image tables & image name buffer
         imageNames = new String[imageCount];
         images = new Image[imageCount];
         firstFrameOfImage = new int[imageCount];

         // Load image names
         for (int i = 0; i < imageCount; i++)
            imageNames[i] = main.readString();
      }

      //**** Load frames ****//

      if (main.readByte() != 0xAE)
         return false;

      // Number of frames
      frameCount = main.readShort();

      if (frameCount > 0) {
         // Create frame tables
         frameImageId = new int[frameCount];
         frameSrcX = new short[frameCount];
         frameSrcY = new short[frameCount];
         frameW = new short[frameCount];
         frameH = new short[frameCount];
         frameOffX = new short[frameCount];
         frameOffY = new short[frameCount];

         int prevId = -1;

         // Load frame info
         for (int i = 0; i < frameCount; i++) {
            frameImageId[i] = main.readByte();

            // Save the first frame index that uses a given image ID
            if (frameImageId[i] > prevId) {
               // firstFrameOfImage records the first frame of each image ID, but only where IDs
               // appear in ascending order in the stream. An ID that is lower than one already
               // seen is not recorded.
               firstFrameOfImage[frameImageId[i]] = i;
               prevId = frameImageId[i];
            }

            frameSrcX[i] = main.readShort();
            frameSrcY[i] = main.readShort();
            frameW[i] = main.readShort();
            frameH[i] = main.readShort();
            frameOffX[i] = main.readShort();
            frameOffY[i] = main.readShort();
         }
      }

      //**** Load sprite IDs ****//

      if (main.readByte() != 0xAE)
         return false;

      spriteIdCount = main.readByte();
      System.out.println(spriteIdCount);
      if (spriteIdCount > 0) {
         spriteIds = new int[spriteIdCount];

         for (int i = 0; i < spriteIdCount; i++)
            spriteIds[i] = main.readShort();

         // These two entries are overwritten after reading, so the stream's values at indices 24
         // and 26 are ignored. This needs spriteIdCount above 26, or an
         // ArrayIndexOutOfBoundsException is thrown.
         spriteIds[24] = 301;
         spriteIds[26] = 302;

      }

      //**** Initialize image-related tables ****//

      /* Do we need to keep all images in memory?
       */
      if (keepImages == true) {
         // Keep track of which images are loaded
         imageLoaded = new boolean[imageCount];

         // Create frame images table
         frameImages = new Image[frameCount];
      }

      return true;
   }

   /** Loads the included animations */
   public final boolean loadAnimations() throws IOException {
      //**** Initialize animation data ****//

      if (main.readByte() != 0xE7)
         return false;

      animCount = main.readByte();

      if (animCount > 0) {
         // Create animation objects and offsets
         animations = new Animation[animCount];
         animOffsets = new int[animCount];

         // Read animation offsets
         for (int i = 0; i < animCount; i++)
            animOffsets[i] = main.readShort();
      }

      // Seek to the offset stored after the table
      main.seek(main.readInt());

      return true;
   }

   /** Assigns an image object to an image
    * @param imgId image index
    * @return always true
    */
   public final boolean loadImage(int imgId) {
      // A failed createImage leaves the slot null. createFlippedFrame then dereferences
      // images[imgId] for every frame of this image.
      if (images[imgId] == null)
         try {
            images[imgId] = Image.createImage("/" + imageNames[imgId]);
         } catch (IOException ioe) {
         }

      // Create and store flipped frames?
      if (keepImages == true && imageLoaded[imgId] == false) {
         // Images 8 and 9 are not pre-flipped
         if (imgId != 8 && imgId != 9) {
            // Process all frames that use this image
            for (int frame = 0; frame < frameCount; frame++) {
               if (frameImageId[frame] == imgId) {
                  // Has the frame been flipped already?
                  if (frameImages[frame] == null) {
                     createFlippedFrame(frame);
                  }
               }

               // Mark progress
               main.canvas.requestFrame();
            }

            // We don't need to keep the image
            images[imgId] = null;

            // Mark image as loaded
            imageLoaded[imgId] = true;
         }
      }

      return true;
   }

   /** Tells if an image is in memory
    * @param imgId the image index
    * @return true if the image is in memory
    */
   public final boolean isImageLoaded(int imgId) {
      // Is the image in memory?
      if (images[imgId] != null)
         return true;
      else
         return false;
   }

   /** Gets a pointer to the desired animation, loading it if necessary
    * @param anim the animation index
    * @return a reference to the animation object
    */
   public final Animation getAnimation(int anim) throws IOException {
      if (anim < 0 || anim >= animCount)
         return null;

      // A cached animation is returned without touching the stream position.
      if (animations[anim] != null)
         return animations[anim]; // object exists already

      //**** Read the animation from the stream ****//

      // Set offset
      main.seek(animOffsets[anim]);

      // Process identifier
      if (main.readByte() != 0xEA)
         return null;

      // Create the animation object
      animations[anim] = new Animation();

      // Image and speed
      animations[anim].imageIndex = main.readByte();
      animations[anim].speed = main.readShort();

      // Number of frames
      animations[anim].frameCount = main.readByte();

      // Create frames table
      animations[anim].frames = new AnimationFrame[animations[anim].frameCount];

      // Load the frames
      for (int i = 0; i < animations[anim].frameCount; i++) {
         // Create frame object
         animations[anim].frames[i] = new AnimationFrame();
         AnimationFrame frame = animations[anim].frames[i];

         // Frame duration and layer count
         frame.duration = main.readByte();
         frame.layerCount = main.readByte();

         // Create layers table
         frame.layers = new FrameLayer[animations[anim].frames[i].layerCount];

         // Load layers
         for (int j = 0; j < animations[anim].frames[i].layerCount; j++) {
            // Create layer object
            frame.layers[j] = new FrameLayer();
            FrameLayer layer = frame.layers[j];

            // Get part count and offset
            layer.partCount = main.readByte();
            layer.offset = main.readByte();

            // Create parts table
            layer.parts = new FramePart[animations[anim].frames[i].layers[j].partCount];

            // Load parts
            for (int k = 0; k < animations[anim].frames[i].layers[j].partCount; k++) {
               // Create part object
               layer.parts[k] = new FramePart();
               FramePart part = layer.parts[k];

               // Sprite ID and flags
               part.spriteId = main.readByte();
               part.flags = main.readByte();
            }
         }
      }

      // Load images
      main.media.loadImage(animations[anim].imageIndex);

      return animations[anim];
   }

   /** Marks unused memory for collection when the garbage collector next runs
    * @param imgId image index
    */
   public final boolean unloadImage(int imgId) {
      // Images are already in memory?
      if (keepImages == true) {
         if (imageLoaded[imgId] == true) {
            // Process all frames that use this image
            for (int frame = 0; frame < frameCount; frame++) {
               if (frameImageId[frame] == imgId) {
                  // Free the pre-flipped frame
                  if (frameImages[frame] != null)
                     frameImages[frame] = null;
               }
            }

            // Mark the image as unloaded
            imageLoaded[imgId] = false;
         }
      } else // No
         if (images[imgId] != null)
            images[imgId] = null;

      return true;
   }

   /** Releases the data associated with a animation object for garbage collection
    * @param anim the animation index
    */
   public final boolean releaseAnimation(int anim) {
      if (animations[anim] != null) {
         // Does the animation have an image associated?
         if (animations[anim].imageIndex >= 0)
            unloadImage(animations[anim].imageIndex);

         // Release the object
         animations[anim] = null;
      }

      return true;
   }

   /** Draws the given frame in the given position
    * @param g the graphics object
    * @param frame the frame index
    * @param posX X position of the frame
    * @param posY Y position of the frame
    */
   public final void drawFrame(Graphics g, int frame, int posX, int posY) {
      // Execeptional conditions
      if (frame < 0 || frame >= frameCount)
         return;

      /** Draw it using the pre-flipped frames */
      if (keepImages == true) {
         if (frameImages[frame] == null)
            return;

         // A negative width means the frame was stored flipped, so the offset is added, mirroring
         // the hotspot. Its buffer already holds the flipped pixels.
         if (frameW[frame] < 0)
            this.posX = clipX + posX + frameOffX[frame];
         else
            this.posX = clipX + posX - frameOffX[frame];

         if (frameH[frame] < 0)
            this.posY = clipY + posY + frameOffY[frame];
         else
            this.posY = clipY + posY - frameOffY[frame];

         g.setClip(clipX, clipY, clipW, clipH);
         g.drawImage(frameImages[frame], this.posX, this.posY, Graphics.LEFT | Graphics.TOP);

         return;
      }

      // Skip to next frame if the current one doesn't have an image assigned
      if (images[frameImageId[frame]] == null)
         return;

      // Reset drawing flags
      drawFlags = 0;

      // Get direct graphics access for translated blitting
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      // Set drawing position and mode
      if (frameW[frame] > 0) { //Horizontal drawing
         // Draw area
         drawX = posX - frameOffX[frame];
         drawW = frameW[frame];

         // Drawing position
         this.posX = clipX + posX - (frameSrcX[frame] + frameOffX[frame]);
      } else { // Flipped
         // Draw area
         drawX = posX + frameOffX[frame];
         drawW = -frameW[frame];

         // Drawing position
         this.posX = clipX + posX - (images[frameImageId[frame]].getWidth()
                 - (frameSrcX[frame] + frameOffX[frame]));

         // Horizontaly flip image
         drawFlags |= DirectGraphics.FLIP_HORIZONTAL;
      }

      if (frameH[frame] > 0) { // Vertical drawing
         // Draw area
         drawY = posY - frameOffY[frame];
         drawH = frameH[frame];

         // Drawing position
         this.posY = clipY + posY - (frameSrcY[frame] + frameOffY[frame]);
      } else { // Flipped
         // Draw area
         drawY = posY + frameOffY[frame];
         drawH = -frameH[frame];

         // Drawing position
         this.posY = clipY + posY - (images[frameImageId[frame]].getHeight()
                 - (frameSrcY[frame] + frameOffY[frame]));

         // Verically flip image
         drawFlags |= DirectGraphics.FLIP_VERTICAL;
      }

      // Skip to the next frame if the current one is outside the screen rectangle
      if (drawX + drawW < 0 || drawY + drawH < 0 || drawX >= clipW || drawY >= clipH)
         return;

      // Clip rectangle
      if (drawX < 0) {
         drawW += drawX;
         drawX = 0;
      }
      if (drawY < 0) {
         drawH += drawY;
         drawY = 0;
      }
      if (drawX + drawW > clipW)
         drawW = clipW - drawX;
      if (drawY + drawH > clipH)
         drawH = clipH - drawY;

      // Set clip rectangle
      g.setClip(clipX + drawX, clipY + drawY, drawW, drawH);


      // Don't draw if either the height or the width of the frame area is zero
      if (drawH <= 0 || drawW <= 0)
         return;

      // Draw the frame
      dg.drawImage(images[frameImageId[frame]], this.posX, this.posY, Graphics.LEFT | Graphics.TOP, drawFlags);
   }

   /** Draws the given frame in the given position and sets the clipping rectangle to the frame area
    * @param g the graphics object
    * @param frame the frame index
    * @param posX X position of the frame
    * @param posY Y position of the frame
    * @param overrideImage Another image to use when drawing
    */
   public final void drawFrameAt(Graphics g, int frame, int posX, int posY, int overrideImage) {
      // Execeptional conditions
      if (frame < 0 || frame >= frameCount)
         return;

      // Skip to next frame if the current one doesn't have an image assigned
      if (images[frameImageId[frame]] == null)
         return;

      // Set drawing area
      drawX = posX - frameOffX[frame];
      drawW = frameW[frame];
      // drawFrameAt takes frameW and frameH as they are. A flipped frame's negative size gives an
      // empty clip and nothing is drawn.
      drawY = posY - frameOffY[frame];
      drawH = frameH[frame];

      // Set drawing position
      this.posX = posX - (frameSrcX[frame] + frameOffX[frame]);
      this.posY = posY - (frameSrcY[frame] + frameOffY[frame]);

      // Modify clip rectangle
      g.setClip(clipX + drawX, clipY + drawY, drawW, drawH);

      // Draw the frame
      if (overrideImage < 0 || overrideImage >= imageCount)
         g.drawImage(images[frameImageId[frame]], clipX + this.posX, clipY + this.posY, Graphics.LEFT | Graphics.TOP);
      else
         g.drawImage(images[overrideImage], clipX + this.posX, clipY + this.posY, Graphics.LEFT | Graphics.TOP);
   }

   /*
    *
    * SOUND
    *
    **/

   /** Create the sounds once on init */
   private void initSounds() {
      // The array has room for 5 sounds but only indices 0 and 1 are filled. Other indices are
      // null and playSound skips them.
      soundCount = 5;
      sounds = new Sound[soundCount];
      sounds[0] = new Sound(1047, 100);
      sounds[0].setGain(255);
      sounds[1] = new Sound(440, 300);
      sounds[1].setGain(255);
   }

   /** Plays a sound
    * @param soundIndex the sound index
    * @return false if sound is disabled, true otherwise
    */
   public final boolean playSound(int soundIndex) {
      if (main.engine.hintsEnabled == false)
         return false;
      // A Sound state of 0 is treated as not playable and is skipped.
      if (sounds[soundIndex] != null && sounds[soundIndex].getState() != 0)
         sounds[soundIndex].play(1);

      return true;
   }

   /** Plays a music track
    * @param trackIndex index of the track to play
    */
   public final void playMusic(int trackIndex) {
      // Track 3 returns before the switch below, so the infinite-loop case (-1) is never set here.
      if (trackIndex == 3)
         return;
      // Any current music stops before the settings are checked, so turning sound off also
      // silences the old track.
      stopMusic();
      if (main.engine.toggleEnabled == false || main.engine.hintsEnabled == false)
         return;
      InputStream stream = null;

      // Open the specified track
      StringBuffer pathBuf = new StringBuffer("/m.mid");
      // Inserting at index 2 puts the number after "/m". Track 1 becomes "/m1.mid".
      pathBuf.insert(2, trackIndex);
      stream = getClass().getResourceAsStream(pathBuf.toString());

      // Load it
      try {
         musicPlayer = javax.microedition.media.Manager.createPlayer(stream, "audio/midi");
      } catch (javax.microedition.media.MediaException me) {
      } catch (java.io.IOException ioe) {
      }
      // A created player owns the stream; after a failure it is closed here
      if (musicPlayer == null && stream != null) try { stream.close(); } catch (java.io.IOException ioe) { }

      // Add as player listener
      if (musicPlayer != null) {
         musicPlayer.addPlayerListener(this);
         musicPlayer.setLoopCount(1);
      }

      // Play it, unless createPlayer failed
      if (musicPlayer != null) try {
         musicPlayer.realize();
         musicPlayer.prefetch();
         musicPlayer.start();
      } catch (javax.microedition.media.MediaException me) {
      }

      // Set how many times to loop the music
      musicLoopsLeft = 0;
      switch (trackIndex) {
         case 3: 
            musicLoopsLeft = -1;
            break;
      }
   }

   /** Stops a playing music track */
   public final void stopMusic() {

      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            // The listener is removed before close so a closing event cannot call playerUpdate and
            // re-enter stopMusic.
            musicPlayer.removePlayerListener(this);
            musicPlayer.close();
         } catch (javax.microedition.media.MediaException me) {
         }

         musicPlayer = null;
      }
   }

   /** Event handler for updates received from the current Player */
   public final void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {
      // The event is compared by reference against the PlayerListener constant.
      if (event == javax.microedition.media.PlayerListener.END_OF_MEDIA) {
         // Make the player start playing the current track again until no loops left
         // of if infinite looping is set
         if (musicLoopsLeft == -1 || musicLoopsLeft > 0)
            try {
               musicPlayer.start();
            } catch (javax.microedition.media.MediaException me) {
            } else
            stopMusic();

         // The count drops after a restart, so N loops left gives N more plays; -1 never changes
         // and repeats forever.
         if (musicLoopsLeft > 0)
            musicLoopsLeft--;
      }
   }

   /** Draws a frame into a temporary buffer flipped as needed */
   private void createFlippedFrame(int frame) {
      // Check if the frame should be flipped

      // Reset drawing flags
      drawFlags = 0;

      // Get the image that this frame uses
      int frameImage = frameImageId[frame];

      // Set drawing position and mode
      if (frameW[frame] > 0) { //Horizontal drawing
         // Buffer size
         bufW = frameW[frame];

         // Drawing position
         bufOffX = -frameSrcX[frame];
      } else { // Flipped
         // Buffer size
         bufW = -frameW[frame];

         // Drawing position
         bufOffX = -(images[frameImage].getWidth()
                 - frameSrcX[frame]);

         // Horizontaly flip image
         drawFlags |= DirectGraphics.FLIP_HORIZONTAL;
      }

      if (frameH[frame] > 0) { // Vertical drawing
         // Buffer size
         bufH = frameH[frame];

         // Drawing position
         bufOffY = -frameSrcY[frame];
      } else { // Flipped
         // Buffer size
         bufH = -frameH[frame];

         // Drawing position
         bufOffY = -(images[frameImage].getHeight()
                 - frameSrcY[frame]);

         // Verically flip image
         drawFlags |= DirectGraphics.FLIP_VERTICAL;
      }

      // Create the image
      frameImages[frame] = DirectUtils.createImage(bufW, bufH, 0 /*fully transparent*/);
      Graphics bufG = frameImages[frame].getGraphics();

      // Get direct graphics access for translated blitting
      DirectGraphics dg = DirectUtils.getDirectGraphics(bufG);

      // Set clip rectangle
      bufG.setClip(0, 0, bufW, bufH);

      // Draw the frame
      dg.drawImage(images[frameImage], bufOffX, bufOffY, Graphics.LEFT | Graphics.TOP, drawFlags);
   }
}
