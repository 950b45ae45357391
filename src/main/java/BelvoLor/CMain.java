/*
 * Loads a packed little-endian asset file, "/input.ame", into shared tables, then drives the game
 * with a fixed-rate update and render loop on its own thread. The constructor reads the string
 * table, globals, item tables, sprite header, fonts and level offsets in one pass. Each later
 * level load reopens the same resource and seeks to a stored offset. All readers share input and
 * readPos, so every read must advance readPos by the bytes it consumed for seekTo to land
 * correctly. Settings live in record 1 of the record store and campaign progress in record 2.
 */
package BelvoLor;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the state that the canvas, sprites, mission UI and level reach through this object or the
 * static instance.
 */
public class CMain
    extends MIDlet
    implements Runnable
{
    // widgets
    static CMain instance;
    public GameCanvas canvas;
    public SpriteBank sprites;
    public MissionUi gameState;
    public Level level;
    /**
     * Screen size is captured once, in the constructor, after the canvas has been made current.
     */
    int screenWidth;
    int screenHeight;

    // loop
    Thread thread;
    /**
     * The loop in run continues only while this is true; exitGame and destroyApp both clear it.
     */
    boolean running = false;
    /**
     * Set by pauseApp and cleared by startApp; run spins in a 10 ms wait while it holds.
     */
    boolean paused = false;
    /**
     * Set by pauseApp and left set by startApp, so other code can tell that a pause happened.
     */
    boolean wasPaused = false;
    /**
     * Target frame length in milliseconds; 100 gives at most 10 frames per second.
     */
    int frameDelayMs = 100;
    /**
     * Planned start of the current frame, advanced in frame-sized steps so that sleep overshoot
     * does not add up.
     */
    long lastFrameTime;
    long frameTime;
    int sleepTime;

    // level offsets
    int levelOffsetCount;
    /**
     * Absolute byte positions of each level in the asset file, read as unsigned shorts, so each
     * lies in 0..65535.
     */
    int[] levelOffsets;

    // global vars
    public String[] stringTable = null; // the list of strings
    public short[] globals = null; // the list of global data values
    public int itemTypeCount = 0;
    public int firearmCount = 0;
    public String[] itemNames;
    /**
     * Parallel arrays indexed by item type, sized itemTypeCount by readHeader.
     */
    public short[] itemMinValue, itemMaxValue, itemRange, itemWeight, itemPrice, itemKind, itemUnlockLevel;
    /**
     * Firearm-only arrays sized firearmCount, sharing indices 0..firearmCount-1 with the item
     * arrays.
     */
    public short[] aimedCost, aimedAccuracy, burstCost, burstAccuracy, groupTimers, snapCost, snapAccuracy, magazineSize, weaponClass;

    // campaign progress
    int missionLevel = 0, funds = 0;

    // the four agents
    final int agentCount = 4;
    /**
     * Agent stats are saved as single bytes, so only values in 0..255 survive a save and load.
     */
    short[] agentStrength = new short[agentCount];
    short[] agentAccuracy = new short[agentCount];
    short[] agentSpeed = new short[agentCount];
    short[] agentEndurance = new short[agentCount];
    short[] agentItemCount = new short[agentCount];
    /**
     * Twelve item slots per agent; agentItemCount says how many of them are in use.
     */
    short[][] agentItems = new short[agentCount][12];
    short[] agentKills = new short[agentCount];

    // reader
    java.io.InputStream input = null;
    /**
     * Count of bytes consumed from the current input stream; every reader updates it and seekTo
     * measures distances from it.
     */
    int readPos = 0;
    char ch;
	int stringLength;
    /**
     * Reused by readString so that parsing does not allocate a new buffer for each string.
     */
    StringBuffer buffer = new StringBuffer(0xff);

    //------------------------------------------------------------------------------
    public final void resetCampaign()
    {
        for (int i = 0; i < agentCount; i ++)
        {
            // All four stats of every agent start from the same global value, globals[3].
            agentStrength[i] = globals[3];
            agentAccuracy[i] = globals[3];
            agentSpeed[i] = globals[3];
            agentEndurance[i] = globals[3];
            agentKills[i] = 0;
            // Each agent starts with item 0 alone, which keeps the first save at its smallest
            // size.
            agentItemCount[i] = 1;
            agentItems[i][0] = 0;
        }

        missionLevel = 0;
        // Starting funds come from globals[0].
        funds = globals[0];
    }

    //------------------------------------------------------------------------------
    public CMain()
    {
        // set up the canvas
        instance = this;
        // The thread is created here but started only when the asset file loaded without error.
        thread = new Thread(this);
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        // create helpers
        sprites = new SpriteBank(this);
        // gameState must exist before loading, because loadData calls its loadFonts and
        // loadSettings writes its sound and vibrate flags.
        gameState = new MissionUi(this);

        // load assets
        boolean error = false;
        try
        {
            // try to load the assets
            input = getClass().getResourceAsStream("/input.ame");
            if (input != null)
            {
                if (!loadData())
                {
                    error = true;
                    System.out.println("Error: Input file data format not read correctly.");
                }
                // The stream is closed and cleared so that later loads open a fresh one from byte
                // 0.
                input.close();
                input = null;
            }
            else
            {
                error = true;
                System.out.println("Error: Input file could not be found.");
            }
        }
        catch (java.io.IOException e) { error = true; System.out.println("Error: Input file exception thrown. Unexpected EOF?"); }

        // On first run the store is missing or empty, so saveSettings writes the current flags as
        // record 1, which saveGame expects to precede record 2.
        if (!loadSettings())
        {
            saveSettings();
        }

        sprites.loadImage(4);

        // if no errors, start the thread
        if (!error)
        {
            // On any load error the loop never starts, leaving the canvas shown with nothing
            // updating it.
            running = true;
            thread.start();
        }
    }

    //------------------------------------------------------------------------------
    public final void startApp()
    {
        paused = false;
        // Lets the level know that it has come back from a pause.
        if (level != null) level.resumed = true;
		if (gameState != null)
		{
            // With no level loaded, the mission UI is asked to redraw itself in full after resume.
            if (level == null) gameState.needsRedraw = true;
            gameState.dirty = true;
        }
    }

    //------------------------------------------------------------------------------
    public final void pauseApp()
    {
        paused = true;
        wasPaused = true;
		// Turns the backlight off while paused.
		DeviceControl.setLights(0, 0);
    }

    //------------------------------------------------------------------------------
    public final void destroyApp(boolean unconditional)
    {
        // run exits only once running is false, so it is cleared here too for a host that
        // destroys the MIDlet without exitGame.
        running = false;
        // paused is cleared so that run leaves its pause wait, sees running false and returns,
        // letting join complete.
        paused = false;
        try { thread.join(); }
		catch (InterruptedException e) { }
        // References are dropped once the loop thread has ended, so nothing draws through them
        // afterwards.
        level = null;
        gameState = null;
        sprites = null;
        canvas = null;
    }

    //------------------------------------------------------------------------------
    public final void exitGame()
    {
        // Flags are saved before the loop is told to stop.
        saveSettings();
        paused = false;
        running = false;
        // notifyDestroyed goes through the static instance, which is then cleared.
        instance.notifyDestroyed();
        instance = null;
    }

    //------------------------------------------------------------------------------
    final public String readString()
    throws java.io.IOException
    {
		// A string is one length byte followed by that many two-byte little-endian characters;
		// bytes 02 41 00 42 00 give "AB".
		stringLength = input.read();
		// End of stream yields null rather than an exception.
		if (stringLength == -1) return null;
		// The length came from one byte and is at most 255, so deleting 255 characters empties the
		// reused buffer.
		buffer.delete(0, 255);
		for (int i = 0; i < stringLength; i ++)
		{
			ch = (char)(input.read() + (input.read() << 8));
			buffer.append(ch);
		}

		// Length byte plus two bytes per character; a 2-character string advances readPos by 5.
		readPos += (1 + stringLength * 2);
		return buffer.toString();
    }

    //------------------------------------------------------------------------------
    final public int readInt()
    throws java.io.IOException
    {
        // Little-endian: bytes 10 27 00 00 give 0x2710 = 10000.
        int l = input.read() + (input.read() << 8) +
               (input.read() << 16) + (input.read() << 24);
		readPos += 4;
		return l;
    }

    //------------------------------------------------------------------------------
    final public short readShort()
    throws java.io.IOException
    {
        // The cast to short restores the sign: bytes FF FF give -1.
        int l = input.read() | (input.read() << 8);
		readPos += 2;
		return (short) l;
    }

    //------------------------------------------------------------------------------
    final public int readUShort()
    throws java.io.IOException
    {
        // Same layout as readShort without the sign: bytes FF FF give 65535.
        int l = input.read() + (input.read() << 8);
		readPos += 2;
		return l;
    }

    //------------------------------------------------------------------------------
    final public short readByte()
    throws java.io.IOException
    {
		// Gives 0..255, or -1 at end of stream.
		readPos ++;
		return (short) input.read();
    }

    //------------------------------------------------------------------------------
    final public boolean seekTo(int position)
    throws java.io.IOException
    {
		int difference;
		// Only moves forward, by skipping the difference from readPos; a target behind or at
		// readPos returns false.
		if ((difference = position - readPos) > 0)
		{
			// The seek counts as successful only when the stream skipped the whole distance.
			if (input.skip(difference) == difference)
			{
				readPos = position;
				return true;
			}
		}

		return false;
    }


    //------------------------------------------------------------------------------
    private void readItem(int i)
    throws java.io.IOException
    {
        // Every item record stores its fields in this order, read by the firearm loop and the
        // three kind loops alike.
        itemNames[i] = readString();
        itemMinValue[i] = readShort();
        itemMaxValue[i] = readShort();
        itemRange[i] = readShort();
        itemWeight[i] = readShort();
        itemPrice[i] = readShort();
        itemUnlockLevel[i] = readShort();
    }

    //------------------------------------------------------------------------------
    private boolean readHeader()
    throws java.io.IOException
    {
        short version;
        // The file's leading short must equal 1010, or nothing more is read.
        if ((version = readShort()) != 1010)
        {
            System.out.println("Warning: Ame file has a different version (" + version +
                               ") than expected by engine (" + 1010 + ").");
            return false;
        }

        int i, l;

        // allocate for string table
        readString();
        // One string is read and discarded, then exactly 80 strings fill the table.
        stringTable = new String[80];

        l = stringTable.length;
        for (i = 0; i < l; i ++)
        {
            stringTable[i] = readString();
        }

        // allocate for global vars
        globals = new short[18];
        // resetCampaign uses globals[0] and globals[3], so it must not run before this has been
        // filled.
        for (i = 0; i < 18; i ++) globals[i] = readShort();

        // allocate for item and firearm stuff
        itemTypeCount = readShort();
        // firearmCount fits in one byte (0..255), while itemTypeCount comes from a signed short.
        firearmCount = readByte();

        int startIndex, endIndex;

        // Item records sit in index order. Firearms take 0..firearmCount-1, then come kind 1,
        // kind 2 and kind 3, each preceded by a one-byte count, so every kind fills a contiguous
        // index range.
        if (itemTypeCount > 0)
        {
            itemNames = new String[itemTypeCount];
            itemMinValue = new short[itemTypeCount];
            itemMaxValue = new short[itemTypeCount];
            itemRange = new short[itemTypeCount];
            itemWeight = new short[itemTypeCount];
            itemPrice = new short[itemTypeCount];
            itemKind = new short[itemTypeCount];
            itemUnlockLevel = new short[itemTypeCount];

            // read firearms
            if (firearmCount > 0)
            {
                // allocate for all firearm fields
                aimedCost = new short[firearmCount];
                aimedAccuracy = new short[firearmCount];
                burstCost = new short[firearmCount];
                burstAccuracy = new short[firearmCount];
                groupTimers = new short[firearmCount];
                snapCost = new short[firearmCount];
                snapAccuracy = new short[firearmCount];
                magazineSize = new short[firearmCount];
                weaponClass = new short[firearmCount];
                startIndex = 0;
                endIndex = firearmCount;

                // read items
                for (i = startIndex; i < endIndex; i ++)
                {
                    // Each item record must open with the byte 0xa5; a mismatch fails the whole
                    // load.
                    if (readByte() != 0xa5) return false;
                    readItem(i);
                    // A firearm shares its index with the firearm arrays, so aimedCost[i] and
                    // itemPrice[i] describe the same object.
                    itemKind[i] = 0; // firearm

                    // read firearm data
                    aimedCost[i] = readShort();
                    aimedAccuracy[i] = readShort();
                    burstCost[i] = readShort();
                    burstAccuracy[i] = readShort();
                    groupTimers[i] = readShort();
                    snapCost[i] = readShort();
                    snapAccuracy[i] = readShort();
                    magazineSize[i] = readShort();
                    weaponClass[i] = readShort();
                    // For firearms, the closing 0xa5 comes after the firearm data rather than
                    // straight after the item fields.
                    if (readByte() != 0xa5) return false;
                }
            }

            // read items of kind 1
            startIndex = firearmCount;
            // The kind 1 count is read only after all firearm records. With firearmCount 3 and a
            // count of 2, kind 1 takes indices 3 and 4.
            endIndex = firearmCount + readByte();
            for (i = startIndex; i < endIndex; i ++)
            {
                // Non-firearm records close with 0xa5 right after the item fields.
                if (readByte() != 0xa5) return false;
                readItem(i);
                if (readByte() != 0xa5) return false;
                itemKind[i] = 1;
            }

            // read items of kind 2
            startIndex = endIndex;
            // Kind 2 follows kind 1 directly: with kind 1 ending at index 5 and a count of 4, kind
            // 2 takes 5..8.
            endIndex = endIndex + readByte();
            for (i = startIndex; i < endIndex; i ++)
            {
                if (readByte() != 0xa5) return false;
                readItem(i);
                if (readByte() != 0xa5) return false;
                itemKind[i] = 2;
            }

            // read items of kind 3
            startIndex = endIndex;
            // Kind 3 takes the next range; no check ties the summed counts to itemTypeCount.
            endIndex = endIndex + readByte();
            for (i = startIndex; i < endIndex; i ++)
            {
                if (readByte() != 0xa5) return false;
                readItem(i);
                if (readByte() != 0xa5) return false;
                itemKind[i] = 3;
            }
        }

        return true;
    }

    //------------------------------------------------------------------------------
    private boolean loadData()
    throws java.io.IOException
    {
        // data markers and versioning
        if (readByte() != 0xa5)
        {
            // The file must begin with 0xa5 before the version short.
            System.out.println("Error: Ame file tag did not match in Global Vars.");
            return false;
        }

        // read in global data
        if (!readHeader()) return false;

        // data markers and versioning
        if (readByte() != 0xa5)
        {
            // Another 0xa5 separates the header block from the sprite header.
            System.out.println("Error: Ame file tag did not match in Global Vars.");
            return false;
        }

        // load the sprite header
        if (!sprites.loadHeader()) return false;

        // A 0x81 byte must come before the level offset count.
        if (readByte() != 0x81) return false;

        // level offsets
        levelOffsetCount = readByte();
        // A count of 0 leaves levelOffsets unallocated, so loadLevel would have no offset to seek
        // to.
        if (levelOffsetCount > 0)
        {
            levelOffsets = new int[levelOffsetCount];
            for (int i = 0; i < levelOffsetCount; i ++)
            {
                // Each offset is an absolute position for loadLevel to seek to in a freshly opened
                // stream.
                levelOffsets[i] = readUShort();
            }
        }

        // skip ahead to the stored position and load the animations
        if (!seekTo(readUShort())) return false;
        // Animations are read from the position given by the unsigned short that follows the
        // offsets.
        if (!sprites.loadAnimations()) return false;

        // load fonts
        if (!gameState.loadFonts()) return false;

        return true;
    }

    //------------------------------------------------------------------------------
    public final void loadLevel(int index)
    {
        // set the level and read in all the data
        unloadLevel();
        // The previous level and its animations are freed first, and a new Level stays assigned
        // even if loading below fails.
        level = new Level(this);
        try
        {
            // The new stream starts at byte 0, so readPos must match for seekTo to measure
            // correctly.
            readPos = 0;
            input = getClass().getResourceAsStream("/input.ame");
            if (input == null) return;
            // level.load runs only when the seek reached the level's offset; index must be below
            // levelOffsetCount.
            boolean success = seekTo(levelOffsets[index]) && level.load();
            input.close();
            input = null;
            if (success) return;
            System.out.println("Error: Level data format not read correctly.");
        }
        catch (java.io.IOException e) { System.out.println("Error: Reading Level input file exception thrown. Unexpected EOF?"); }
    }

    //------------------------------------------------------------------------------
    public final void loadGameData()
    {
        // Game data is read into the current level, so it needs loadLevel to have run first.
        if (level == null) return;

        try
        {
            // A fresh stream is opened from byte 0 and readPos reset to match, as in loadLevel.
            readPos = 0;
            input = getClass().getResourceAsStream("/input.ame");
            if (input != null)
            {
                level.initGameData();
                input.close();
                input = null;
            }
        }
        catch (java.io.IOException e) { System.out.println("Error: Initializing game data exception thrown. Unexpected EOF?"); }
    }

    //------------------------------------------------------------------------------
    public final void unloadLevel()
    {
        if (level == null) return;
        // Each sprite animation is unloaded before the level is dropped, then a collection is
        // requested to reclaim the memory.
        for (int i = 0; i < sprites.animCount; i ++)
        {
            sprites.unloadAnim(i);
        }
        level = null;
        System.gc();
    }

    //------------------------------------------------------------------------------
    public final boolean isKeyHeld(int flag)
    {
        // flag is a bitmask; the result is true when any of its bits is held in the canvas key
        // state.
        if ((canvas.heldKeys & flag) > 0) return true;
        return false;
    }

    //------------------------------------------------------------------------------
    public final boolean isKeyPressed(int flag)
    {
        // Same test against the keys latched for the current frame rather than those held.
        if ((canvas.lastKeys & flag) > 0) return true;
        return false;
    }

    //------------------------------------------------------------------------------
    public final void run()
    {
        lastFrameTime = System.currentTimeMillis();

        while (running)
        {
            // update & render
            canvas.latchKeys();
            if (level != null) { level.update(); }
            gameState.update();
			// update may have stopped the game, for example through exitGame, so the loop returns
			// before repainting.
			if (!running) return;
			canvas.repaint();
			canvas.serviceRepaints();

            // calculate the time this frame takes and sleep the
            // correct amount if needed
            try
            {
                frameTime = System.currentTimeMillis() - lastFrameTime;
                // If the frame took 30 ms, it sleeps 70 and lastFrameTime moves by exactly 100,
                // keeping the schedule fixed.
                if (frameDelayMs - frameTime > 0)
                {
                    sleepTime = (int) (frameDelayMs - frameTime);
                    Thread.sleep(sleepTime);
                    lastFrameTime += frameDelayMs;
                    frameTime = frameDelayMs;
                }
                else
                {
                    // A frame that took 130 ms gets no sleep, and the schedule moves on by the 130
                    // ms used.
                    lastFrameTime += frameTime;
                    sleepTime = 0;
                }

                // if paused, sleep
                while (paused)
                {
                    // While paused, it polls every 10 ms and keeps resetting the base time, so the
                    // pause is not counted as frame time.
                    Thread.sleep(10);
                    lastFrameTime = System.currentTimeMillis();
                }
            }
            catch (java.lang.InterruptedException e) {}
        }
    }

    //------------------------------------------------------------------------------

    public final int getScreenWidth()
    {
        return screenWidth;
    }

    //------------------------------------------------------------------------------

    public final int getScreenHeight()
    {
        return screenHeight;
    }

    //------------------------------------------------------------------------------

    public final long updateFrameTime()
    {
        // Restarts frame timing from now, for callers that spent a long time outside the loop.
        lastFrameTime = System.currentTimeMillis();
        return lastFrameTime;
    }

    //------------------------------------------------------------------------------

    public final long getFrameTime() { return this.frameTime; }

    //------------------------------------------------------------------------------
    private boolean saveSettings()
    {
        try
        {
            RecordStore rs;
            // Opens the store, creating it if missing.
            if ((rs = RecordStore.openRecordStore("BlackOps", true)) == null) return false;
            byte[] bytes = new byte[2];
            bytes[0] = (byte)(gameState.vibrateOn ? 1 : 0);
            bytes[1] = (byte)(gameState.soundOn ? 1 : 0);
            // Record 1 holds the settings: byte 0 vibrate, byte 1 sound, each 1 or 0.
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, bytes, 0, 2);
            }
            else
            {
                rs.addRecord(bytes, 0, 2);
            }
            rs.closeRecordStore();
            return true;
        }
        catch (RecordStoreException e) { return false; }
    }

    //------------------------------------------------------------------------------
    private boolean loadSettings()
    {
        try
        {
            RecordStore rs;
            // Without create, a missing store throws a RecordStoreException and the method returns
            // false.
            if ((rs = RecordStore.openRecordStore("BlackOps", false)) == null) return false;
            if (rs.getNumRecords() == 0) return false;
            byte[] bytes;
            if ((bytes = rs.getRecord(1)) == null) return false;
            gameState.vibrateOn = bytes[0] != 0;
            gameState.soundOn = bytes[1] != 0;
            // The backlight follows the vibrate setting on load.
            setLights(gameState.vibrateOn);
            rs.closeRecordStore();
            return true;
        }
        catch (RecordStoreException e) { return false; }
    }

    //------------------------------------------------------------------------------
    final boolean saveGame()
    {
        try
        {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("BlackOps", true)) == null) return false;
            // The save record holds the mission byte, funds as four big-endian bytes, and then
            // for each agent strength, accuracy, speed, endurance, kills, item count and the
            // items. That is 5 + 4 * 6 = 29 bytes plus the counts, so with all counts at 1 it is
            // 33 bytes.
            byte[] bytes = new byte[5 + 24 + agentItemCount[0] + agentItemCount[1] + agentItemCount[2] + agentItemCount[3]];
            // Only the low byte of missionLevel is stored.
            bytes[0] = (byte)missionLevel;
            // Funds are stored big-endian: 1000 becomes 00 00 03 E8.
            bytes[1] = (byte)((funds & 0xff000000) >> 24);
            bytes[2] = (byte)((funds & 0xff0000) >> 16);
            bytes[3] = (byte)((funds & 0xff00) >> 8);
            bytes[4] = (byte)((funds & 0xff));
            for (int i = 0, pos = 5; i < agentCount; i ++)
            {
                bytes[pos ++] = (byte)agentStrength[i];
                bytes[pos ++] = (byte)agentAccuracy[i];
                bytes[pos ++] = (byte)agentSpeed[i];
                bytes[pos ++] = (byte)agentEndurance[i];
                bytes[pos ++] = (byte)agentKills[i];
                bytes[pos ++] = (byte)agentItemCount[i];
                for (int j = 0; j < agentItemCount[i]; j ++)
                {
                    bytes[pos ++] = (byte) agentItems[i][j];
                }
            }
            // With more than one record, record 2 already holds the campaign and is overwritten in
            // place.
            if (rs.getNumRecords() > 1)
            {
                rs.setRecord(2, bytes, 0, 5 + 24 + agentItemCount[0] + agentItemCount[1] + agentItemCount[2] + agentItemCount[3]);
            }
            else
            {
                // Adding to a store holding only the settings record is expected to produce record
                // ID 2; any other ID is reported.
                int pri = rs.addRecord(bytes, 0, 5 + 24 + agentItemCount[0] + agentItemCount[1] + agentItemCount[2] + agentItemCount[3]);
                if (pri != 2)
                {
                    System.out.println("Error rms record, not stored in the correct index");
                    System.out.println("Record saved at " + pri);
                }
            }

            rs.closeRecordStore();
            return true;
        }
        catch (RecordStoreException e) { return false; }
    }

    //------------------------------------------------------------------------------
    final boolean loadGame()
    {
        RecordStore rs = null;
        try
        {
            if ((rs = RecordStore.openRecordStore("BlackOps", false)) == null) return false;
            if (rs.getNumRecords() == 0) return false;
            byte[] bytes;
            if ((bytes = rs.getRecord(2)) == null) return false;
            // missionLevel is taken as a signed byte, giving -128..127.
            missionLevel = bytes[0];
            // Masking each byte with 0xff stops sign extension, so E8 adds 232, not -24.
            funds = ((bytes[1] & 0xff) << 24) + ((bytes[2] & 0xff) << 16) + ((bytes[3] & 0xff) << 8) + (bytes[4] & 0xff);
            for (int i = 0, pos = 5; i < agentCount; i ++)
            {
                // Each stat and item byte is read as unsigned, 0..255.
                agentStrength[i] = (short)(bytes[pos ++] & 0xff);
                agentAccuracy[i] = (short)(bytes[pos ++] & 0xff);
                agentSpeed[i] = (short)(bytes[pos ++] & 0xff);
                agentEndurance[i] = (short)(bytes[pos ++] & 0xff);
                agentKills[i] = (short)(bytes[pos ++] & 0xff);
                agentItemCount[i] = (short)(bytes[pos ++] & 0xff);
                for (int j = 0; j < agentItemCount[i]; j ++)
                {
                    agentItems[i][j] = (short)(bytes[pos ++] & 0xff);
                }
            }

            return true;
        }
        catch (RecordStoreException e) { return false; }
        finally { try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) { } }
    }

    //------------------------------------------------------------------------------
    private static void setLights(boolean light)
    {
        // Light 0 is set to full brightness 100 when on, or 0 when off.
        if (light)
		{
			DeviceControl.setLights(0, 100);
		}
		else
		{
			DeviceControl.setLights(0, 0);
		}
    }
}
