/*
 * Runs every screen of the game as a small state machine. Each frame, update() reads input for the
 * current screenState and fills a table of text entries; render() first applies any state change
 * queued by requestState, then draws that state's backdrop and the text table. Text is drawn
 * either with the system font or with sprite frames that loadFontData maps from character codes,
 * so loadFontData must run before any in-game-font text is drawn. Popup, message and dialog
 * strings are drawn in panels over the entries and hold back the state update until key 32768
 * closes them; popups also close when their timer runs out. In state 7, buildOptions fills a menu
 * of labels and AP costs, executeOption acts on the chosen row, and updateCombat rebuilds the HUD
 * text whenever menuDirty is set.
 */
package BelvoLor;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen manager: splash, main menu, help, settings, briefing, command
 * center, lab, armory, ending and the in-game HUD.
 */
public final class TacticalScreen {

    /**
     * Owning game object. Every sprite, string, input, save and mission call goes through it, so
     * the constructor sets it before anything else runs.
     */
    CMain game;

    /**
     * Starts with the clip area covering the whole canvas and every text marked for redraw. The
     * splash state is only requested here; it takes effect on the first render, when applyState
     * runs.
     */
    public TacticalScreen(CMain g){

        game = g;
        clipX = 0;
        // Canvas size is cast to short like the other clip fields. These values last only until
        // applyState copies the per-state tables over them.
        clipWidth = (short) g.getWidth();
        clipY = 0;
        clipHeight = (short) g.getHeight();
        redrawAllTexts = true;
        /** Font used for system-font text entries. */
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // The splash sequence is driven by elapsedTicks alone, so the timer starts at 0 and the
        // first frames show the logo phase.
        elapsedTicks = 0;
        // If the logo resource cannot be read, the IOException is ignored and logoImage keeps its
        // null value.
        try {
            logoImage = Image.createImage("/anino.png");
        } catch (IOException ex) {}

        /** Start with the splash screen. */
        requestState(0,false);
    }

    /**
     * Reads the glyph tables of the in-game fonts. Each font is enclosed by
     * the tags 241 and 238.
     */
    public final boolean loadFontData() throws IOException{
        int fontTag;
        int glyph;
        int glyphCount, i, j;
        /** No. of fonts that will be used. */
        fontCount = game.readUnsignedByte();
        // One GlyphRange slot per font, sized from the count byte just read. With a count of 0 the
        // loop does not run and the method returns true without reading anything more.
        glyphRanges = new GlyphRange[fontCount];
        for (i = 0; i < fontCount; i++){
            // A font record is tag 241, an image tag byte, the first and last character codes as
            // unsigned shorts, one glyph byte per character, then tag 238. Any other leading byte
            // stops loading and returns false.
            if (game.readUnsignedByte() == 241){
                glyphRanges[i] = new GlyphRange();
                // fontTag selects the sprite image that holds the glyph frames. Each glyph byte
                // below is added to the first frame number of that image to give a global frame
                // index.
                fontTag = game.readUnsignedByte();

                glyphRanges[i].firstChar = game.readUnsignedShort();
                glyphRanges[i].lastChar = game.readUnsignedShort();
                // The range is inclusive. For example, firstChar 32 and lastChar 90 give 90 - 32 +
                // 1 = 59 slots, and a character is looked up at its code minus firstChar.
                glyphCount = glyphRanges[i].lastChar - glyphRanges[i].firstChar + 1;
                glyphRanges[i].glyphIndex = new short[glyphCount];
                for (j = 0; j < glyphCount; j++) {
                    /** 255 marks a character without glyph. */
                    if ((glyph = game.readUnsignedByte()) != 255)
                        glyphRanges[i].glyphIndex[j] = (short) (game.sprites.firstFrameOfImage[fontTag] + glyph);
                    else
                        glyphRanges[i].glyphIndex[j] = -1;
                }
                // The closing tag is read only after all glyph bytes are consumed. A glyph count
                // that does not match the data therefore usually surfaces here as a tag mismatch.
                if (game.readUnsignedByte() != 238) {
                    /** Point error in data. */
                    System.out.println("Error: Font data, " + "system tag does not match.");
                    return false;
                }
                /** Load font if image is not yet loaded. */
                if (!game.sprites.isImageLoaded(fontTag)){
                    // The image after fontTag is loaded along with it, but only when fontTag
                    // itself was not loaded yet.
                    game.sprites.loadImage(fontTag);
                    game.sprites.loadImage(fontTag + 1);
                }
            }
            else {
                System.out.println("Error: Font data, " + "system tag does not match.");
                return false;
            }
        }
        /** Data loaded. */
        return true;
    }

    /**
     * Clip rectangle used for system-font text and by several draw methods. applyState copies it
     * from the per-state tables on every state change.
     */
    short clipX;
    short clipY;
    short clipWidth;
    short clipHeight;

    /** If true, every text entry is redrawn. */
    boolean redrawAllTexts;

    /** Current state. */
    int screenState = -1;
    /** New state, requested to be applied on next render. */
    int pendingState = -1;
    /**
     * Entry for anything that will be printed to screen: the string, its
     * position, the remaining display time, color and font mode.
     */
    public static final class TextEntry{
        /**
         * Set by addText and upsertText. drawTexts paints an entry only when this flag or
         * redrawAllTexts is set, then clears the flag.
         */
        boolean dirty;
        /**
         * Top-left pen position in pixels. For in-game fonts, a '\n' in the text returns the pen
         * to this x and moves it 7 pixels down.
         */
        short x;
        short y;
        String text;
        /**
         * tickEntries decrements positive values and removes the entry when the value reaches 0.
         * Entries with -1 or 0 are never decremented, so they stay until clearEntries.
         */
        int timer;
        /**
         * RGB value applied only to mode-0 entries. Glyph frames of modes 1 and 2 are drawn
         * without it.
         */
        int color;
        int mode; /* 0: system font, 1 and 2: in-game font */
    }

    /**
     * Set to 1 and to the enemy count on entering the briefing; the HUD shows both as
     * "current/max".
     */
    int currentTurn;

    int totalTurns;

    /** Time spent in the current state. */
    int elapsedTicks = 0;

    /** If true, the old screen is cleared on the next state change. */
    boolean clearOnEnter = false;
    /** Text to be printed, for popups. */
    String popupText = null;
    /** Text to be printed, for messages. */
    String messageText = null;
    /** Dialog to be printed. */
    String dialogText = null;
    /** Timer for popup display. */
    int popupTimer = 0;
    /** X and Y position of the clip area of each state. */
    short[] stateClipX = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * State 7 (in-game) is the only state that differs: its clip starts at y 125 and is 69 high.
     * The other nine states use the full 128 by 160 area.
     */
    short[] stateClipY = new short[]{0, 0, 0, 0, 0, 0, 0, 125, 0, 0};
    /** Width and height of the clip area of each state. */
    short[] stateClipWidth = new short[]{128, 128, 128, 128, 128, 128, 128, 128, 128, 128};
    short[] stateClipHeight = new short[]{160, 160, 160, 160, 160, 160, 160, 69, 160, 160};
    /** Font used for system-font text entries. */
    Font font;
    /** No. of text entries on screen. */
    int entryCount = 0;
    /** Index of the enemy currently targeted. */
    int targetIndex = 0;
    /**
     * Text entry table. Since there are several text entries, they are
     * managed by a table.
     */
    TextEntry[] entries = new TextEntry[21];
    /** No. of fonts that will be used. */
    int fontCount;

    /**
     * Filled by loadFontData. Every text path in this class reads only entry 0, whatever the
     * entry's mode.
     */
    GlyphRange[] glyphRanges;

    /** True while the main menu cursor line is still growing. */
    boolean blinkOn = true;

    /** If true, the current screen is rebuilt. */
    boolean needsRedraw = true;

    /** True if player chose to start a new game. */
    boolean newGame;

    /** True once the command center hint has been shown. */
    boolean hasHint;

    /** True once the mission objective has been shown. */
    boolean objectiveShown;

    /**
     * This flag and canMove are set true when a new game starts and false when a saved game
     * continues.
     */
    boolean selectable;

    boolean canMove;

    /** True once the movement hint has been shown. */
    boolean skipHint;

    /** True if the player chose to abort; used to display prompt. */
    boolean abortPending;
    /**
     * Main menu row, 0 to 5, wrapping at both ends. It also selects which menu string
     * updateMainMenu types out in white.
     */
    int menuIndex = 0;
    /**
     * Settings row. On select, 0 flips hintsEnabled and 1 flips toggleEnabled.
     */
    int subMenuIndex = 0;

    /** Toggled in the settings; sound effects are played only while true. */
    boolean hintsEnabled = true;

    /**
     * Flipped in the settings when subMenuIndex is 1.
     */
    boolean toggleEnabled = true;

    /** True if the action menu is open. */
    public boolean actionMenuOpen = false;
    /** True if the end turn menu is open. */
    public boolean turnMenuOpen = false;
    /**
     * While set, the next press of key 512 or 16 in combat only clears this flag and does nothing
     * else.
     */
    public boolean confirmPending = false;
    /**
     * Splash logo, centered on a white screen during the first 2500 ticks of the splash state.
     */
    Image logoImage = null;
    /** Mode of the help screen: 1 shows the credits, 2 the help pages. */
    static byte helpMode = 1;
    /** True while the main menu asks to confirm quitting. */
    boolean quitConfirm = false;

    /** Current help page. */
    int helpPageIndex;
    /** Index of the next briefing character to type. */
    int subScreen;
    /** Number of lines typed. */
    int lineCount;
    /** Current cursor position. */
    int cursorX;

    /** Buffer for the typed briefing text. */
    StringBuffer typeBuffer = new StringBuffer(256);

    /** Buffer for building text entries. */
    StringBuffer infoBuffer = new StringBuffer(128);

    /** Selected attribute in the lab; 4 selects the asset summary. */
    int index = 0;

    /** Selected asset in lab and armory. */
    int selectedAsset = 0;
    /** Screen redraw flag. */
    boolean dirty = false;

    /** Current value of the selected attribute. */
    short selectedCost = 0;
    /** Upgrade cost of an attribute. */
    short upgradeCost = 0;
    /** True if the item list has to be rebuilt. */
    boolean assetChanged = false;
    /** Item offset index. */
    int inventoryOffset = 0;
    /** Cursor index. */
    int itemCursor = 0;
    /** Total item count. */
    int itemCount = 0;
    /** Array of item IDs. */
    byte[] itemIds = null;
    /** Array of item counts. */
    byte[] itemCounts = null;

    /** Weight carried by the selected asset. */
    int weightTotal = 0;

    /** Index of the current ending page. */
    int endingPage = 0;
    /** Cursor position in the command center; 0,1,2,3 represent positions. */
    int menuCursor = 0;
    /** Number of options in the in-game menu. */
    int optionCount = 0;
    /** First visible option. */
    int optionScroll = 0;
    /** Cursor within the visible options. */
    int optionCursor = 0;

    /** Label storage; max 12 options. */
    String[] optionLabels = new String[12];
    /** AP cost of each option. */
    short[] optionCosts = new short[12];
    /** Number of usable items listed. */
    int itemOptionCount = 0;
    /** Item IDs of the listed usable items. */
    short[] itemOptionIds = new short[12];

    /** Current action of the asset, i.e., walking, attacking, throwing. */
    int actionPhase = 0;
    /** Current menu type, i.e., fire, move, etc. */
    int actionType = 0;
    /** True if the in-game menu texts have to be rebuilt. */
    boolean menuDirty = false;
    /**
     * Set by beginResult. updateCombat then shows the result text and, after 2000 ticks, goes to
     * the next briefing or the ending and clears the flag.
     */
    boolean missionWon = false;
    /**
     * Set by beginResult. While true, the HUD text is not rebuilt; after 2000 ticks the game
     * returns to the main menu and the flag is cleared.
     */
    boolean missionLost = false;

    /**
     * Clears all entries in the text list. The entries are not de-allocated;
     * only the number of entries is reset and existing data is overwritten.
     */
    private void clearEntries(){
        // Clearing the table does not erase pixels already drawn. Anything still visible stays on
        // screen until a backdrop is painted over it.
        entryCount = 0;
    }

    /** Counts down the timers of the text entries and removes expired ones. */
    private void tickEntries(){
        int i;
        TextEntry temp;

        // i advances only when the entry at i survives. An expired entry is swapped with the last
        // one, and that entry must then be checked at the same index. Example: A(timer 1), B(-1),
        // C(1) becomes C,B after A is removed; C then expires and is swapped with B, so only B
        // remains. Removal does not keep the order of the entries.
        for (i = 0; i < entryCount; ){
            if (entries[i].timer > 0){
                if (-- entries[i].timer == 0){
                    if (i != entryCount - 1){
                        /** Swap with last entry. */
                        temp = entries[(entryCount - 1)];
                        entries[(entryCount - 1)] = entries[i];
                        entries[i] = temp;
                    }
                    --entryCount;
                }
                else
                    ++i;
            }
            else
                ++i;
        }
    }

    /** Add a text entry on the screen. */
    public final void addText(String s, int x, int y, int mode, int color, int duration){

        /** No more room for text. */
        if (entryCount == 21)
            return;

        /** Create a new entry. */
        if (entries[entryCount] == null) entries[entryCount] = new TextEntry();

        // Slots are reused, so every field is written here. When the table already holds 21
        // entries, the new text is dropped without notice.
        entries[entryCount].dirty = true;
        entries[entryCount].text = s;
        // A duration of -1 keeps the entry until clearEntries. A positive value such as 1 is
        // removed by the tickEntries call that brings it to 0.
        entries[entryCount].timer = duration;
        entries[entryCount].x = (short) x;
        entries[entryCount].y = (short) y;
        entries[entryCount].color = color;
        entries[entryCount].mode = mode;
        ++entryCount;
    }

    /** Add a text entry or update the entry holding the same string object. */
    private void upsertText(String s, int x, int y, int mode, int color, int duration){
        /** Table index. */
        int i;
        /** Current text entry. */
        TextEntry e;

        // The search compares references, not contents. It finds an entry only when the very same
        // String object was passed before; a string built anew, as by StringBuffer.toString or new
        // String, is added as a new entry.
        e = null;
        /** Search entry for same text. */
        for (i = 0; i < entryCount && (e = entries[i]).text != s; ++i);

        /** Create a new entry if one with same text is not found. */
        if (i == entryCount){
            /** No more room for text. */
            if (entryCount == 21)
                return;

            /** Create a new entry. */
            if (entries[entryCount] == null) entries[entryCount] = new TextEntry();
            // Reached only when no match was found. i equals entryCount here, so the next free
            // slot is taken and the count grows by one.
            e = entries[entryCount];
            ++entryCount;
        }

        // A matched entry and a new entry both get every field replaced and are marked dirty, so
        // the next drawTexts paints them.
        e.dirty = true;
        e.text = s;
        e.timer = duration;
        e.x = (short) x;
        e.y = (short) y;
        e.color = color;
        e.mode = mode;
    }

    /** Draw text entries, popup, dialog and message. */
    private void drawTexts(Graphics g){
        /** Current entry being processed. */
        TextEntry e;

        int curX;
        int curY;
        char ch;
        GlyphRange range;

        int spacing;

        int off;
        int i, j;
        int length;

        // The system font is set once for all mode-0 entries. Glyph drawing does not use it.
        g.setFont(font);

        /** Process each entry. */
        for (i = 0; i < entryCount; ++i){
            e = entries[i];
            // When redrawAllTexts is false, only entries added or changed since the last draw are
            // painted.
            if (redrawAllTexts || e.dirty){
                /** Use system font. */
                if (e.mode == 0){
                    // Mode 0 is clipped to the current state's rectangle and anchored at the
                    // text's top-left corner.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(e.color);
                    g.drawString(e.text, e.x, e.y, Graphics.LEFT | Graphics.TOP);
                }
                else{
                    /** Use in-game font. */
                    if (e.mode == 1){
                        // Modes 1 and 2 use the same glyph table. They differ only in the last
                        // argument passed to drawFrameAt: -1 for mode 1, 9 for mode 2.
                        range = glyphRanges[0];
                        spacing = -1;
                    }
                    else if (e.mode == 2){
                        range = glyphRanges[0];
                        spacing = 9;
                    }
                    else
                        continue;

                    // Entries are skipped while font 0 has no glyph range. Entries skipped by
                    // either continue keep their dirty flag, because the reset at the end of the
                    // loop is not reached.
                    if (range == null) continue;

                    curX = e.x;
                    curY = e.y;
                    length = e.text.length();
                    // Pen rules: a '\n' returns to e.x and moves down 7 pixels. A space, a code
                    // outside firstChar..lastChar, or a code whose glyph is -1 advances 4. A drawn
                    // glyph advances its frame width plus 1, so a frame 5 wide moves curX by 6.
                    for (j = 0; j < length; ++j){
                        /** End of line. */
                        if ((ch = e.text.charAt(j)) == '\n'){
                            curX = e.x;
                            curY += 7;
                        }
                        else if (ch != ' ' && ch >= range.firstChar && ch <= range.lastChar){
                            /** Character not available, print a space instead. */
                            if (range.glyphIndex[ch - range.firstChar] == -1)
                                curX += 4;
                            /** Draw if character found */
                            else{
                                game.sprites.drawFrameAt(g, range.glyphIndex[ch - range.firstChar], curX, curY, spacing);
                                curX += game.sprites.frameW[range.glyphIndex[ch - range.firstChar]] + 1;
                            }
                        }
                        else
                            curX += 4; // default space
                    }
                }
                // Only reached for entries that were actually drawn.
                e.dirty = false;
            }
        }

        /** Text popups */
        if (popupText != null){
            // The HUD is drawn with a -35 translation, so in state 7 the popup is shifted 35
            // pixels back down. After the text, the translation is reset to zero.
            if (screenState == 7){
                g.translate(0, 35);
            }
            length = popupText.length();
            // Glyph frames are clipped to the top 128 by 128 area while the popup text is drawn.
            game.sprites.setClipRect(0, 0, 128, 128);
            off = 0;
            /** Larger panel in the main menu. */
            if (screenState == 1){
                // In the main menu the panel grows by 8 pixels around the same center, y 48 with
                // height 32 instead of y 52 with height 24. Each glyph is drawn 4 pixels further
                // left and 8 pixels higher.
                off = 8;
            }
            drawPanel(g, 18, 52 - off/2, 92, 24 + off);
            // Rough centering at 4 pixels per character around x 64: a 10-character popup starts
            // at 64 - 20 = 44. The count includes line breaks. Any start left of 18 falls back to
            // x 30, which is also where every new line starts.
            curX = 64 - popupText.length() * 2;
            curY = 64;
            range = glyphRanges[0];
            if (curX < 18)
                curX = 30;
            for (j = 0; j < length; ++j){
                /** End of line. */
                if ((ch = popupText.charAt(j)) == '\n'){
                    curX = 30;
                    curY += 7;
                }
                else if (ch != ' ' && ch >= range.firstChar && ch <= range.lastChar){
                    /** Character not available, print a space instead. */
                    if (range.glyphIndex[ch - range.firstChar] == -1)
                        curX += 4;
                    /** Draw if character found */
                    else{
                        game.sprites.drawFrameAt(g, range.glyphIndex[ch - range.firstChar], curX - off/2, curY - off, -1);
                        curX += game.sprites.frameW[range.glyphIndex[ch - range.firstChar]] + 1;
                    }
                }
                else
                    curX += 4;
            }
            if (screenState == 7){
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            }
        }

        if (dialogText != null){
            if (screenState == 7){
                g.translate(0, 35);
            }
            length = dialogText.length();
            game.sprites.setClipRect(0, 0, 128, 128);
            /** Draw sub-panel */
            drawPanel(g, 10, 50, game.getWidth() - 20, game.getHeight() - 100 - 32);
            curX = 17;
            curY = 57;
            range = glyphRanges[0];
            for (j = 0; j < length; ++j){
                /** End of line. */
                if ((ch = dialogText.charAt(j)) == '\n'){
                    curX = 17;
                    curY += 7;
                }
                else if (ch != ' ' && ch >= range.firstChar && ch <= range.lastChar){
                    /** Character not available, print a space instead. */
                    if (range.glyphIndex[ch - range.firstChar] == -1)
                        curX += 4;
                    /** Draw if character found */
                    else{
                        game.sprites.drawFrameAt(g, range.glyphIndex[ch - range.firstChar], curX, curY, -1);
                        curX += game.sprites.frameW[range.glyphIndex[ch - range.firstChar]] + 1;
                    }
                }
                else
                    curX += 4;
            }
            if (screenState == 7){
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            }
        }

        /** Message text */
        if (messageText != null){
            if (screenState == 7){
                g.translate(0, 35);
            }
            // While a message is open, the HUD must be rebuilt and the mission is put into phase 0.
            menuDirty = true;
            // The mission's phase is forced to 0 on each frame the message is drawn.
            game.level.phase = 0;
            length = messageText.length();
            game.sprites.setClipRect(0, 0, 128, 128);
            /** Draw sub-panel */
            drawPanel(g, 10, 36, game.getWidth() - 20, game.getHeight() - 72 - 32);
            curX = 17;
            curY = 43;
            range = glyphRanges[0];
            for (j = 0; j < length; ++j){
                /** End of line. */
                if ((ch = messageText.charAt(j)) == '\n'){
                    curX = 17;
                    curY += 7;
                }
                else if (ch != ' ' && ch >= range.firstChar && ch <= range.lastChar){
                    /** Character not available, print a space instead. */
                    if (range.glyphIndex[ch - range.firstChar] == -1)
                        curX += 4;
                    /** Draw if character found */
                    else{
                        game.sprites.drawFrameAt(g, range.glyphIndex[ch - range.firstChar], curX, curY, -1);
                        curX += game.sprites.frameW[range.glyphIndex[ch - range.firstChar]] + 1;
                    }
                }
                else
                    curX += 4;
            }
            if (screenState == 7){
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            }
        }
    }

    /** Request a state change. */
    private void requestState(int nextState, boolean overwrite) {
        // Nothing changes until render calls applyState. A second request before that replaces the
        // first one, including its overwrite flag.
        pendingState = nextState;
        clearOnEnter = overwrite;
        /** Redraw screen. */
        needsRedraw = true;
        redrawAllTexts = true;
    }

    /** Apply requested state change. */
    private void applyState(Graphics g) {
        // A negative pendingState means nothing is queued, so on most frames this returns at once.
        if (pendingState < 0)
            return;

        /** If the change has the overwrite flag then clear the old screen. */
        if (clearOnEnter){
            // Only the old state's clip rectangle is blacked out before the table is cleared. The
            // constructor's first request passes false, so this branch never runs while
            // screenState is still -1.
            game.sprites.setClipRect(stateClipX[screenState], stateClipY[screenState], stateClipWidth[screenState], stateClipHeight[screenState]);
            game.sprites.fillArea(g, 0); /* black out */
            clearEntries();
        }

        // screenState takes the new value before the switch, so the clip lookup after the switch
        // uses the new state's tables.
        screenState = pendingState;
        switch (pendingState) {
            case 0:{ // splash
                // The splash loads images 0 and 1 and starts music 0. The main menu reloads the
                // same two images.
                game.sprites.loadImage(0);
                game.sprites.loadImage(1);
                game.sprites.playMusic(0);
                break;
            }
            case 1:{ // main menu
                // Images loaded by the ending and command center are released before the menu
                // images are loaded again.
                game.sprites.unloadImage(11);
                game.sprites.unloadImage(2);
                game.sprites.unloadImage(3);
                // The mission is reset each time the main menu is entered, before the menu images
                // are loaded again.
                game.resetMission();

                game.sprites.loadImage(0);
                game.sprites.loadImage(1);
                break;
            }
            case 4:{ // briefing
                // The menu images are dropped before the mission loads.
                game.sprites.unloadImage(0);
                game.sprites.unloadImage(1);
                // The mission loads before enemyCount is read for totalTurns below.
                game.loadMission(game.missionLevel);
                game.sprites.playMusic(3);
                // The turn counter restarts at 1 on every briefing, including a briefing reviewed
                // from the command center.
                currentTurn = 1;
                totalTurns = game.level.enemyCount;
                break;
            }
            case 7:{ // in-game
                // Both combat menus start closed. Progress is saved on each entry to combat, and
                // image 2 from the command center is released.
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.sprites.unloadImage(2);
                game.saveProgress();
                game.refreshHud();
                break;
            }
            case 8:{ // command center
                // The command center loads images 2 and 3; entering combat releases image 2 again.
                game.sprites.loadImage(2);
                game.sprites.loadImage(3);
                break;
            }
            case 9:{ // ending
                // The ending always starts at page 0 and resets the mission before loading its
                // picture and music.
                endingPage = 0;
                game.resetMission();
                game.sprites.loadImage(11);
                game.sprites.playMusic(4);
                break;
            }
        } // end switch (pendingState)

        // The clip tables are indexed by state, so each of the ten states needs an entry in all
        // four tables.
        clipX = stateClipX[screenState];
        clipY = stateClipY[screenState];
        clipWidth = stateClipWidth[screenState];
        clipHeight = stateClipHeight[screenState];

        // The state timer restarts here rather than in requestState, so animations keyed to
        // elapsedTicks begin on the first frame rendered in the new state. game.elapsedMillis() is
        // called here and its result is not kept.
        elapsedTicks = 0;
        game.elapsedMillis();
        // Clearing the request makes applyState return early on the following frames.
        pendingState = -1;
    }

    /** Update the splash screen; the menu entries are typed in one by one. */
    private void updateSplash() {
        int i, strLen;

        // The splash redraws on every frame because its animation depends only on elapsedTicks.
        redrawAllTexts = true;

        tickEntries();

        // After 8000 ticks the six menu entries type in one after another. Each starts 300 ticks
        // after the one before and gains a character every 100 ticks; at tick 8750, entry 1 has
        // run 450 ticks and shows 4 characters. Each is added with timer 1, so the tickEntries
        // call above removes it on the next update before it is added again with its new length.
        if (elapsedTicks > 8000){
            for (i = 0; i < 6; ++i){
                if (elapsedTicks > 8000 + 300 * i)
                    addText(
                    (strLen = (elapsedTicks - (8000 + 300 * i)) / 100) > game.strings[i].length() ?
                        game.strings[i] : new String (game.strings[i].toCharArray(), 0, strLen)
                    , 14, 47 + 15 * i, 0, 0x787878, 1);
            }
        }
        /** Request transition to menu. */
        if (elapsedTicks > 10000 || game.keyPressed(512) || game.keyPressed(1024) || game.keyPressed(16)){
            // The splash ends at 10000 ticks, or earlier on key 512, 1024 or 16. The menu is
            // requested without clearing the old screen.
            requestState(1, false);
        }
    }

    /** Draw splash screen: logo, then the sliding title and menu. */
    private void drawSplash(Graphics g) {
        int a, b;

        // Three phases: below 2500 ticks the logo on white, from 2500 to 5000 nothing is drawn,
        // above 5000 the title and menu animation on black.
        if (elapsedTicks < 2500){
            game.sprites.fillArea(g, -1); /* white out */
            // Shifting right by 1 halves the free space, so the logo sits in the center.
            a = (game.getWidth() - logoImage.getWidth()) >> 1;
            b = (game.getHeight() - logoImage.getHeight()) >> 1;
            g.drawImage(logoImage, a, b, Graphics.LEFT | Graphics.TOP);
        }
        else if (elapsedTicks > 5000){
            game.sprites.fillArea(g, 0); /* black out */

            // title slides in from the right
            if (elapsedTicks < 7500)
                a = ((elapsedTicks - 5000) / (1500 / game.getWidth()));
            else
                a = game.getWidth();

            // a is the revealed width of the title. After tick 5000 it grows by one pixel every
            // 1500 / width ticks (11 on a 128-wide screen, integer division) and is fixed at the
            // full width from tick 7500. The clip shows only the rightmost a pixels and the frame
            // is shifted left by width - a, so the title slides in from the right.
            game.sprites.setClipRect(game.getWidth() - a, 0, a, 128);
            game.sprites.drawFrame(g, 0, a - game.getWidth(), 5);
            // The green line marks the title's leading edge only while it is still sliding.
            if (game.getWidth() != a){
                /** Green. */
                g.setColor(0x80FF80);
                g.drawLine(game.getWidth() - a, 5, game.getWidth() - a, 45);
            }
            // The state clip is restored before the menu sprites are drawn.
            game.sprites.setClipRect(clipX, clipY, clipWidth, clipHeight);

            // From tick 8600 this frame moves left by one pixel every 20 ticks. It starts at x 64
            // + 1400 / 20 = 134 and reaches x 64 at tick 10000, when the splash ends.
            if (elapsedTicks >= 8600){
                game.sprites.drawFrame(g, game.sprites.spriteIds[3], 64 + (10000 - elapsedTicks) / 20, 55);
            }

            // Each of the six row markers slides to x 4, each row starting 200 ticks after the one
            // before. Before its start time the offset is negative: row 0 at tick 5500 sits at 4 -
            // 20 = -16.
            for (a = 0; a < 6; ++a){
                if (elapsedTicks < 6000 + a * 200)
                    b = 4 + (elapsedTicks - (6000 + a * 200)) / 25;
                else
                    b = 4;
                game.sprites.drawFrame(g, game.sprites.spriteIds[2], b, 54 + 15 * a);
            }
        }
    }

    /** Update the main menu. */
    private void updateMainMenu() {
        tickEntries();

        // While the quit prompt is up, key 1024 flushes the input. Any frame on which key 1024 is
        // not reported and input.delay is non-zero cancels the prompt.
        if (quitConfirm){
            if (game.keyPressed(1024))
                game.flushInput();
            if (!game.keyPressed(1024) && game.input.delay != 0){
                quitConfirm = false;
                return;
            }
        }

        /** Scroll downward. */
        if (game.keyPressed(128)){
            // Moving the cursor restarts elapsedTicks. This retypes the selected entry from its
            // first character and regrows the cursor line in drawMainMenu.
            ++menuIndex;
            if (menuIndex > 5)
                menuIndex = 0;
            blinkOn = true;
            needsRedraw = true;
            elapsedTicks = 0;
        }
        /** Scroll upward. */
        else if (game.keyPressed(2)){
            --menuIndex;
            if (menuIndex < 0)
                menuIndex = 5;
            blinkOn = true;
            needsRedraw = true;
            elapsedTicks = 0;
        }
        else if (game.keyPressed(16) || game.keyPressed(512)){
            switch (menuIndex){
            /** Start a new game. */
            case 0:{
                // A new game resets progress and turns every first-time hint back on. With
                // skipHint false, closing the first dialog brings up the movement hint.
                game.resetProgress();
                newGame = true;
                hasHint = false;
                skipHint = false;
                selectable = true;
                canMove = true;
                requestState(4, true);
                break;
            }
            /** Continue the saved game. */
            case 1:{
                // Continue falls back to fresh progress when there is no save, but still skips the
                // movement hint.
                if (!game.hasSave())
                    game.resetProgress();
                newGame = false;
                hasHint = false;
                skipHint = true;
                selectable = false;
                canMove = false;

                requestState(4, true);
                break;
            }
            /** Go to settings. */
            case 2:{
                requestState(3, true);
                break;
            }
            /** Go to credits. */
            case 3:{
                helpMode = 1;
                requestState(2, true);
                break;
            }
            /** Go to help screen. */
            case 4:{
                helpPageIndex = 0;
                helpMode = 2;
                requestState(2, true);
                break;
            }
            /** Ask to quit. */
            case 5:{
                // Clearing the delay means the quit check above sees a zero delay on the next
                // frames, so the prompt is not cancelled at once.
                game.input.delay = 0;
                quitConfirm = true;
                break;
            }
            }

            // A confirmed choice returns before the menu texts are rebuilt. The state change
            // itself happens on the next render.
            return;
        }
        // Rebuilt only on state entry or after a cursor move: the footer string and all six rows
        // in grey, none of them expiring.
        if (needsRedraw) {
            clearEntries();
            redrawAllTexts = true;
            addText(game.strings[9], 3, game.getHeight() - 5,
                    1, 0x000000, -1);
            int i;
            for (i = 0; i < 6; ++i){
                addText(game.strings[i], 14, 47 + 15 * i,
                    0, 0x787878, -1);
            }
            needsRedraw = false;
        }

        /** Prompt user. */
        if (quitConfirm){
            popupText = "Press right softkey\n to quit, any other\n   key to cancel";
            // The prompt returns before the selected row is typed.
            hasHint = true;
            return;
        }
        else
            /** Type the selected entry in white. */
            upsertText (
            (elapsedTicks < game.strings[menuIndex].length() * 100 ? new String (game.strings[menuIndex].toCharArray(), 0, (short) elapsedTicks / 100) : game.strings[menuIndex])
            , 14, 47 + 15 * menuIndex, 0, 0xFFFFFF, -1);

        // Once the typed length covers the whole string, upsertText receives the same String
        // object as the grey row entry and recolors that entry white. Shorter partial strings are
        // new objects and are added as entries of their own. While blinkOn is true, every text is
        // redrawn each frame.
        if (blinkOn) {
            /** Redraw region. */
            redrawAllTexts = true;
        }
    }

    /** Draw the main menu. */
    private void drawMainMenu(Graphics g) {
        int i;

        // The whole screen is blacked out and repainted on each full redraw, which happens every
        // frame while blinkOn is true.
        game.sprites.fillArea(g, 0);
        game.sprites.drawFrame(g, game.sprites.spriteIds[0], 0, 5);
        for (i = 0; i < 6; ++i){
            if (i != menuIndex)
                game.sprites.drawFrame(g, game.sprites.spriteIds[2], 4, 54 + 15 * i);
            else{
                g.setColor(0x888888);
                g.setClip(0, 0, game.getWidth(), game.getHeight());

                /** The cursor line grows during the first second. */
                if (elapsedTicks < 1000){
                    // The line's end grows one pixel every 18 ticks, from x 5 at tick 0 to x 60 at
                    // tick 999, then stays at x 57. blinkOn stays true until then, so
                    // updateMainMenu keeps forcing redraws.
                    g.drawLine(10, 59 + (i) * 15, 20 + (elapsedTicks) / 18 - 15, 59 + (i) * 15);
                    g.drawLine(10, 60 + (i) * 15, 20 + (elapsedTicks) / 18 - 15, 60 + (i) * 15);
                    blinkOn = true;
                }
                else{
                    g.drawLine(10, 59 + (i) * 15, 20 + 37, 59 + (i) * 15);
                    g.drawLine(10, 60 + (i) * 15, 20 + 37, 60 + (i) * 15);
                    blinkOn = false;
                }
                game.sprites.drawFrame(g, game.sprites.spriteIds[1], 4, 54 + 15 * i);
            }
        }
        // The same frame the splash slides in is drawn here at its resting x 64.
        game.sprites.drawFrame(g, game.sprites.spriteIds[3], 64, 55);
    }

    /** Update the credits and help screen. */
    private void updateCredits() {
        if (needsRedraw){
            // The credit lines are listed only in mode 1. They are stacked one system-font line
            // height apart, with the first at that height plus 8.
            String str[] =  {
                "copyright 2005",
                "Sample Games,Ltd.",
                "v1.2.1"};
            StringBuffer buff = new StringBuffer();
            int i;
            int a = 0;
            for (i = 0; i < str.length; ++i){
                buff.append(str[i]);
                if (helpMode == 1){
                    a += font.getHeight();
                    addText(buff.toString(), 3, a + 8, 0, 0xFFFFFF, -1);
                }
                buff.delete(0, buff.length());
            }

            // The back label is right-aligned at about 4 pixels per character, ending 5 pixels
            // from the clip's right edge.
            if (helpMode == 1)
                addText(game.strings[8], clipWidth - 5 - game.strings[8].length() * 4,
                    clipHeight - 5, 1, 0x000000, -1);

            needsRedraw = false;
        }

        // Leaving takes key 1024 or 16, and only on the credits or on the last help page, index 2.
        if ((game.keyPressed(1024) || game.keyPressed(16)) &&
            (helpPageIndex == 2 || helpMode == 1)){
            clearEntries();
            requestState(1, true);
        }
        else if ((game.keyPressed(2) || game.keyPressed(8) || game.keyPressed(512)) &&
                     helpMode == 2){
            // Goes back one page, stopping at 0. Clearing the table and setting needsRedraw makes
            // the page text be added again on the next draw.
            --helpPageIndex;
            if (helpPageIndex < 0)
                helpPageIndex = 0;
            redrawAllTexts = true;
            needsRedraw = true;
            clearOnEnter = true;
            clearEntries();
        }
        else if (game.keyPressed(128) || game.keyPressed(1024) ||
                     game.keyPressed(16) && helpMode == 2){
            // Because && binds tighter than ||, key 128 or 1024 pages forward in any help mode,
            // while key 16 does so only in mode 2. The page stops at 2.
            ++helpPageIndex;
            if (helpPageIndex > 2)
                helpPageIndex = 2;
            redrawAllTexts = true;
            needsRedraw = true;
            clearOnEnter = true;
            clearEntries();
        }
    }

    /**
     * The help page text is added to the table while drawing. render calls drawTexts right after,
     * so the text appears in the same frame.
     */
    private void drawHelp(Graphics g) {
        int i;

        game.sprites.fillArea(g, 0);
        for (i = 0; i < 6; ++i){
            /** Page template. */
            game.sprites.drawFrame(g, game.sprites.spriteIds[5], 14, 44 + 12 * i);
        }

        // Only mode 2 adds page text. Mode 1 shows just the template rows and the credit entries
        // added in updateCredits.
        if (helpMode == 2){
            String str[][] =  {
                {"BlackOps HELP:",
                "Numpad: move Asset",
                "5: Execute command",
                "0: Displays in-game help",
                "   text",
                "Star: Control previous",
                "   asset",
                "Pound: Control next asset",
                "LSK and RSK: display game",
                "   menus"},
                {"Health: indicated by the",
                "   cross icon",
                "AP(Action Points): used to",
                "   execute command given to",
                "   Asset"
                },
                {"Tip: The nearer you are, the",
                "   higher chance of hitting",
                "   the target"}
            };

            // Each line of the current page is 10 pixels below the one before, starting at y 10.
            for (i = 0; i < str[helpPageIndex].length; ++i)
                addText(str[helpPageIndex][i], 7, (i + 1) * 10, 1, 0xFFFFFF, -1);
            /** "Next" or the back label in the lower right corner. */
            addText(helpPageIndex == 2 ? game.strings[8] : "Next", clipWidth - 5 - game.strings[8].length() * 4,
                    clipHeight - 5, 1, 0xFFFFFF, 1);
            /** "Previous" in the lower left corner. */
            if (helpPageIndex > 0)
                addText("Previous", 5, clipHeight - 5, 1, 0xFFFFFF, 1);
        }
    }

    private void updateSettings() {
        if (game.keyPressed(1024)){
            clearEntries();
            requestState(1, true);
            return;
        }
        else if (game.keyPressed(512) || game.keyPressed(16)){
            // Any toggle stops the music first, whichever row is selected.
            game.sprites.stopMusic();
            /** Redraw screen. */
            needsRedraw = true;
            if (subMenuIndex == 0)
                hintsEnabled = !hintsEnabled;
            else if (subMenuIndex == 1)
                toggleEnabled = !toggleEnabled;
        }

        // Shows the label and the on/off string for hintsEnabled, plus both footer labels, all
        // drawn with the in-game font.
        if (needsRedraw) {
            redrawAllTexts = true;

            clearEntries();
            addText(game.strings[6], 40, 65, 1, 0x000000, -1);
            addText(hintsEnabled ? game.strings[11] : game.strings[12], 85, 65, 1, 0x000000, -1);
            addText(game.strings[10], 4, game.getHeight() - 5, 1, 0x000000, -1);
            addText(game.strings[8], game.getWidth() - 20, game.getHeight() - 5, 1, 0x000000, -1);
            needsRedraw = false;
        }
    }

    private void drawSettings(Graphics g) {
        game.sprites.fillArea(g, 0);
        game.sprites.drawFrame(g, (0), 0, 5);
        // Panel behind the toggle row, just above the text at y 65.
        drawPanel(g, 24, 60, 76, 9);
    }

    /* Briefing screen; the briefing text is typed character by character */
    final void updateTyping() {
        int a;

        // The briefing needs a loaded mission; without one nothing happens.
        if (game.level == null)
            return;

        // One character is typed per update. The table is cleared first, so a normal character is
        // drawn alone at the typing row, y 140, and stays on screen only as pixels. On '\n',
        // cursorX returns to 0, drawTypingBackdrop blacks the screen, and the whole buffer is
        // drawn so the finished lines move up.
        if (subScreen < game.level.message.length()){
            /** Flush entries to be overwritten */
            clearEntries();
            redrawAllTexts = true;
            a = game.level.message.charAt(subScreen++);
            typeBuffer.append((char)a);
            /** Skip to next line on '\n'. */
            if ((char)a == '\n'){
                ++lineCount;
                /** Scroll while preserving the text. */
                if (lineCount > 15){
                    int j;
                    /** Remove first line from the buffer. */
                    for (j = 0; typeBuffer.charAt(j) != '\n'; ++j);
                    typeBuffer.delete(0, j + 1);
                    lineCount = 15;
                }
                // The buffer ends with the new '\n', so the last finished line lands at y 133 and
                // the typing row at y 140 is free again.
                addText(typeBuffer.toString(), 5, 140 - lineCount * 7, 1, 0x000000, -1);
                cursorX = 0;
            }
            else{
                addText(String.valueOf((char)a), 5 + cursorX, 140, 1, 0x000000, 1);
                // The advance follows the same pen rules as drawTexts: 4 for a space, an
                // out-of-range code or a missing glyph; otherwise the frame width plus 1.
                cursorX += ((char)a == ' ' || (char)a < glyphRanges[0].firstChar || (char)a > glyphRanges[0].lastChar ? 4 :
                            (glyphRanges[0].glyphIndex[(char)a - glyphRanges[0].firstChar] == -1 ? 4 :
                            game.sprites.frameW[glyphRanges[0].glyphIndex[(char)a - glyphRanges[0].firstChar]] + 1));
            }
            // The footer is added again after each line break, because clearEntries removed it.
            if (needsRedraw || (char) a == '\n'){
                addText(game.strings[53], 3, game.getHeight() - 4, 1, 0x000000, -1);
                needsRedraw = false;
            }
        }

        /** Leave to the command center. */
        if (game.keyPressed(512) || game.keyPressed(16)){
            // Leaving resets all typing state, so the next briefing starts again from the first
            // character with an empty buffer.
            subScreen = 0;
            lineCount = 0;
            cursorX = 0;
            typeBuffer.delete(0, typeBuffer.length());
            requestState(8, true);
            clearEntries();
            game.sprites.stopMusic();
        }
    }

    private void drawTypingBackdrop(Graphics g) {
        // The screen is cleared only when cursorX is 0, that is at the start and after each line
        // break. Within a line, new letters are painted over the existing picture.
        if (cursorX == 0)
            game.sprites.fillArea(g, 0);
    }

    /* Lab screen */
    private void updateLab() {
        // During the first second, while drawLab animates the panels, only full redraws are forced
        // and no key is read.
        if (elapsedTicks < 1000)
        {
            redrawAllTexts = true;
            return;
        }

        // Key 4096 opens the lab help message. It takes priority over every other key.
        if (game.keyPressed(4096)){
            messageText =
                "welcome to the lab.\n"
                + "From here you are able\n"
                + "to upgrade the abilities\n"
                + "of your assets. Each\n"
                + "ability is explained\n"
                + "further when it is\n"
                + "highlighted.";
        }
        else if (game.keyPressed(128)){
            // Rows 0 to 3 are the four attributes and row 4 is the asset summary. The cursor wraps
            // in both directions.
            ++index;
            if (index > 4)
                index = 0;
            dirty = true;
        }
        else if (game.keyPressed(2)){
            --index;
            if (index < 0)
                index = 4;
            dirty = true;
        }

        else if (game.keyPressed(16)){
            // On the summary row, select moves to the next asset instead of buying.
            if (index == 4){
                ++selectedAsset;
                if (selectedAsset >= game.assetCount)
                    selectedAsset = 0;
                dirty = true;
                return;
            }

            // Checks run in order: the current value against the cap of 150, then funds against
            // upgradeCost. A purchase sets the attribute to the shown value plus 10. selectedCost
            // and upgradeCost come from the last redraw, so they match what the player sees.
            if (selectedCost >= 150)
            {
                popupText = game.strings[71];
                popupTimer = 1000;
                playErrorSound();
            }
            else if (game.funds < upgradeCost){
                popupText = game.strings[69];
                popupTimer = 1000;
                playErrorSound();
            }
            else
            {
                game.funds -= upgradeCost;
                if (index == 0)
                    game.agentAccuracy[selectedAsset] = (short)(selectedCost + 10);
                else if (index == 1)
                    game.agentStrength[selectedAsset] = (short)(selectedCost + 10);
                else if (index == 2)
                    game.agentEndurance[selectedAsset] = (short)(selectedCost + 10);
                else if (index == 3)
                    game.agentSpeed[selectedAsset] = (short)(selectedCost + 10);
                dirty = true;
                playSuccessSound();
            }
        }

        else if (game.keyPressed(2048)){
            // Key 2048 moves to the previous asset and key 512 or 8192 to the next, wrapping
            // within assetCount.
            --selectedAsset;
            if (selectedAsset < 0)
                selectedAsset = game.assetCount - 1;
            dirty = true;
        }

        else if (game.keyPressed(512) || game.keyPressed(8192)){
            ++selectedAsset;
            if (selectedAsset >= game.assetCount)
                selectedAsset = 0;
            dirty = true;
        }
        else if (game.keyPressed(1024)){
            // Going back requests the command center with the screen cleared.
            requestState(8, true);
        }

        // selectedCost and upgradeCost are refreshed only on a redraw. On the summary row,
        // selectedCost keeps the value of the last attribute row.
        if (dirty){
            if (index == 0)
                selectedCost = game.agentAccuracy[selectedAsset];
            else if (index == 1)
                selectedCost = game.agentStrength[selectedAsset];
            else if (index == 2)
                selectedCost = game.agentEndurance[selectedAsset];
            else if (index == 3)
                selectedCost = game.agentSpeed[selectedAsset];
            // upgradeCost = costs[1] + costs[2] * (value - costs[3]). For example, with costs of
            // 100, 5 and 50 and a value of 70, it is 100 + 5 * 20 = 200.
            upgradeCost = (short) (game.costs[1] + game.costs[2] * (selectedCost - game.costs[3]));

            clearEntries();

            // delete(0, 127) empties the buffer as long as it holds at most 127 characters;
            // StringBuffer.delete limits the end to the current length.
            infoBuffer.delete(0, 127);
            // The four attribute labels go on separate lines at x 42, with their percent values in
            // a column at x 108.
            infoBuffer.append(game.strings[13]).append('\n').append(game.strings[15]).append('\n').append(game.strings[17]).append('\n').append(game.strings[19]);
            addText(infoBuffer.toString(), 42, 18, 1, 0x000000, -1);

            infoBuffer.delete(0, 127);
            infoBuffer.append(game.agentAccuracy[selectedAsset]).append("%\n").append(game.agentStrength[selectedAsset]).append("%\n").append(game.agentEndurance[selectedAsset]).append("%\n").append(game.agentSpeed[selectedAsset]).append("%");
            addText(infoBuffer.toString(), 108, 18, 1, 0x000000, -1);

            // An attribute row shows its description string and the upgrade cost. The summary row
            // shows a rank string and the kill count.
            if (index < 4){
                addText(game.strings[14 + index * 2], 40, 64, 1, 0x000000, -1);
                addText(game.strings[26], 40, 100, 1, 0x000000, -1);
                addText(game.strings[50], 40, 92, 1, 0x000000, -1);

                infoBuffer.delete(0, 127);
                infoBuffer.append(upgradeCost);
                upsertText(infoBuffer.toString(), 90, 92, 1, 0x000000, -1);
            }
            else{
                addText(game.strings[54], 40, 64, 1, 0x000000, -1);
                infoBuffer.delete(0, 127);

                /** Rank of the asset, based on its best attribute. */
                if (game.agentAccuracy[selectedAsset] > game.agentStrength[selectedAsset] && game.agentAccuracy[selectedAsset] > game.agentEndurance[selectedAsset]){
                    // The highest attribute selects the rank ladder, with ties falling through:
                    // accuracy must beat both others, strength must beat endurance, and otherwise
                    // endurance is used. Speed is not considered. Below 70 all three ladders give
                    // the same string. Example: accuracy 80, strength 80, endurance 60 falls to
                    // the strength ladder and gives strings[59].
                    if (game.agentAccuracy[selectedAsset] < 70)
                        infoBuffer.append(game.strings[56]);
                    else if (game.agentAccuracy[selectedAsset] < 100)
                        infoBuffer.append(game.strings[57]);
                    else
                        infoBuffer.append(game.strings[58]);
                }
                else if (game.agentStrength[selectedAsset] > game.agentEndurance[selectedAsset]){
                    if (game.agentStrength[selectedAsset] < 70)
                        infoBuffer.append(game.strings[56]);
                    else if (game.agentStrength[selectedAsset] < 100)
                        infoBuffer.append(game.strings[59]);
                    else
                        infoBuffer.append(game.strings[60]);
                }
                else{
                    if (game.agentEndurance[selectedAsset] < 70)
                        infoBuffer.append(game.strings[56]);
                    else if (game.agentEndurance[selectedAsset] < 100)
                        infoBuffer.append(game.strings[61]);
                    else
                        infoBuffer.append(game.strings[62]);
                }
                infoBuffer.append('\n');
                infoBuffer.append(game.agentKills[selectedAsset]);
                upsertText(infoBuffer.toString(), 68, 64, 1, 0x000000, -1);
                addText(game.strings[55], 40, 92, 1, 0x000000, -1);
            }
            infoBuffer.delete(0, 127);
            infoBuffer.append(game.strings[51]).append("    ").append(game.funds);
            addText(infoBuffer.toString(), 40, 112, 1, 0x000000, -1);

            // The header shows the asset number counted from 1, followed by fixed text.
            addText(new StringBuffer(new String(game.strings[23])).append(" ").append(selectedAsset + 1).append(" OF 4").toString(), 60, 5, 1, 0x000000, -1);

            addText(game.strings[40], 4, clipHeight - 4,
                    1, 0x000000, -1);
            addText(game.strings[8], 108, clipHeight - 4,
                    1, 0x000000, -1);
            redrawAllTexts = true;
        }
    }

    private void drawLab(Graphics g) {
        int a;

        // On the first draw after entering the state, the bars, grid and header frames are
        // painted, and dirty is set so the panels follow.
        if (needsRedraw){
            g.setColor(0x5B5B5B);
            g.fillRect(0, 0, clipWidth, 10);
            g.fillRect(0, clipHeight - 10, clipWidth, 10);
            drawGrid(g, 0, 10, clipWidth, 140);
            game.sprites.drawFrame(g, 4, 0, 40);
            game.sprites.drawFrame(g, game.sprites.spriteIds[5], 44, 3);
            game.sprites.drawFrame(g, game.sprites.spriteIds[6], 115, 3);
            needsRedraw = false;
            dirty = true;
        }

        /** Panels open up during the first second. */
        if (elapsedTicks <= 1000){
            // Opening animation: up to tick 400 both panels widen by 2 pixels every 10 ticks
            // around x 79. Up to tick 1000 the lower panel grows taller around y 81, one pixel per
            // 16 ticks; at tick 1000 that is 37 pixels, giving height 47 from y 58.
            if (elapsedTicks <= 400){
                a = elapsedTicks / 10;
                if (index < 4)
                    drawPanel(g, 74 - a, 14 + 7 * index, 10 + a * 2, 7);
                drawPanel(g, 74 - a, 76, 10 + a * 2, 10);
            }
            else{
                a = (elapsedTicks - 400) / 16;
                if (index < 4)
                    drawPanel(g, 34, 14 + 7 * index, 90, 7);
                drawPanel(g, 34, 76 - a/2, 90, 10 + a);
            }
        }
        else if (dirty){
            // A redraw repaints the grid and highlights the selected attribute row, or the header
            // area when the summary row is selected.
            drawGrid(g, 0, 10, clipWidth, 140);
            game.sprites.drawFrame(g, 4, 0, 40);
            g.setColor(0x5B5B5B);
            g.setClip(50, 1, 64, 7);
            g.fillRect(50, 1, 64, 7);
            if (index < 4)
                drawPanel(g, 34, 14 + 7 * index, 90, 7);
            else
                drawPanel(g, 50, 1, 64, 7);
            drawPanel(g, 34, 56, 90, 50);
            g.setColor(0x000000);
            drawGrid(g, 84, 108, 20*2, 8);
            dirty = false;
        }
        if (!dirty){
            drawPanel(g, 34, 56, 90, 50);
        }

        game.sprites.drawFrame(g, game.sprites.spriteIds[5], 44, 3);
        game.sprites.drawFrame(g, game.sprites.spriteIds[6], 115, 3);
    }

    /* Armory screen */
    private void updateArmory() {
        int i, k, j, temp;
        int item;
        boolean described;

        // As in the lab, the first second only forces redraws while drawArmory animates the
        // panels.
        if (elapsedTicks <= 1000)
        {
            redrawAllTexts = true;
            return;
        }

        // Key 4096 opens the armory help message, and key 1024 goes back to the command center.
        if (game.keyPressed(4096)){
            messageText =
                "more equipment will\n"
                + "become available in\n"
                + "later missions. You can\n"
                + "only buy as much as \n"
                + "your asset can carry\n"
                + "and only one of each\n"
                + "firearm.";
        }
        else if (game.keyPressed(1024))
        {
            requestState(8, true);
        }
        else if (game.keyPressed(2)){
            // The list shows 10 rows: itemCursor is the row on screen and inventoryOffset the
            // first visible item. Going up from row 0 scrolls the list, and from the very top it
            // wraps to the last item. Example: with 14 items it wraps to offset 4, row 9, which is
            // item 13.
            --itemCursor;

            if (itemCursor < 0){
                itemCursor = 0;
                if (inventoryOffset > 0)
                    --inventoryOffset;
                else{
                    itemCursor = itemCount - 1;
                    if (itemCursor >= 10){
                        inventoryOffset = itemCursor - 10 + 1;
                        itemCursor = 10 - 1;
                    }
                }
            }
            dirty = true;
        }
        else if (game.keyPressed(128)){
            ++itemCursor;

            // Going down past the last item wraps to the top. Going below row 9 scrolls the list
            // by one instead.
            if (inventoryOffset + itemCursor >= itemCount){
                inventoryOffset = 0;
                itemCursor = 0;
            }
            else if (itemCursor >= 10){
                ++inventoryOffset;
                --itemCursor;
                dirty = true;
            }
            dirty = true;
        }
        else if (game.keyPressed(16))
        {
            // Buy checks run in order: free item slots, price against funds, then carried weight
            // plus the item's weight against the asset's strength.
            i = itemIds[inventoryOffset + itemCursor];
            if (game.assetItemCount[selectedAsset] >= game.maxItems)
            {
                popupText = "Item Limit Reached";
                popupTimer = 1000;
                playErrorSound();
            }
            else if (game.funds < game.itemPrice[i]){
                popupText = game.strings[69];
                popupTimer = 1000;
                playErrorSound();
            }
            else if (weightTotal + game.itemWeight[i] > game.agentStrength[selectedAsset])
            {
                popupText = game.strings[70];
                popupTimer = 1000;
                playErrorSound();
            }
            else
            {
                boolean breakLoop = false;
                /**
                 * Items of type 0 and 2 can be carried once; of the items
                 * 15, 16 and 17 only one can be carried.
                 */
                if (game.itemKind[i] == 2 || game.itemKind[i] == 0)
                {
                    // The scan over carried items rejects a second copy of the same item, and a
                    // second item from the group 15, 16 and 17.
                    for (k = 0; k < game.assetItemCount[selectedAsset]; k++)
                    {
                        if (game.assetItems[selectedAsset][k] == i)
                        {
                            breakLoop = true;
                            popupText = "Can only buy 1";
                            popupTimer = 1000;
                            playErrorSound();
                            break;
                        }
                        if ((i == 15 || i == 16 || i == 17) &&
                            (game.assetItems[selectedAsset][k] == 15 ||
                             game.assetItems[selectedAsset][k] == 16 ||
                             game.assetItems[selectedAsset][k] == 17))
                        {
                            breakLoop = true;
                            popupText = "Can only buy 1";
                            popupTimer = 1000;
                            playErrorSound();
                            break;
                        }
                    }
                }
                if (breakLoop == false)
                {
                    // The item is appended after the last used slot. itemCounts and weightTotal
                    // are updated so the list stays in step without a rebuild.
                    game.assetItems[selectedAsset][game.assetItemCount[selectedAsset]] = (short) i;
                    game.assetItemCount[selectedAsset]++;

                    itemCounts[inventoryOffset + itemCursor]++;
                    game.funds -= game.itemPrice[i];
                    weightTotal += game.itemWeight[i];

                    playSuccessSound();
                    dirty = true;
                }
            }
        } // end select
        else if (game.keyPressed(32))
        {
            // Nothing happens while GameCanvas.selectHeld is true.
            if (GameCanvas.selectHeld) return;

            if (itemCounts[inventoryOffset + itemCursor] > 0)
            {
                i = itemIds[inventoryOffset + itemCursor];
                --itemCounts[inventoryOffset + itemCursor];
                weightTotal -= game.itemWeight[i];
                // Selling refunds half the price using integer division, so a price of 75 returns
                // 37. removeItem takes out the first matching slot.
                game.funds += game.itemPrice[i] / 2;
                removeItem(selectedAsset, i);
                dirty = true;
                playSuccessSound();
            } // end non-zero count
            else
            {
                popupText = "Nothing to sell";
                popupTimer = 1000;
                playErrorSound();
            } // end zero count
        }
        else if (game.keyPressed(512) || game.keyPressed(8192))
        {
            ++selectedAsset;
            if (selectedAsset >= game.assetCount)
                selectedAsset = 0;
            // assetChanged makes the code below rebuild the list, so the counts and the weight
            // belong to the newly selected asset.
            assetChanged = true;
            dirty = true;
        }
        else if (game.keyPressed(2048))
        {
            --selectedAsset;
            if (selectedAsset < 0)
                selectedAsset = game.assetCount - 1;
            assetChanged = true;
            dirty = true;
        }

        /** Rebuild the list of items available in this mission. */
        if (assetChanged){
            // The arrays are sized to itemTypeCount once and then reused. Only item types unlocked
            // at or below missionLevel enter the list, each with the number of copies the asset
            // carries.
            if (itemIds == null){
                itemIds = new byte[game.itemTypeCount];
                itemCounts = new byte[game.itemTypeCount];
            }
            itemCount = 0;
            // weightTotal is recomputed only from carried items whose type is in the list.
            weightTotal = 0;
            for (i = 0; i < game.itemTypeCount; ++i){
                if (game.itemUnlockLevel[i] > game.missionLevel)
                    continue;
                itemIds[itemCount] = (byte) i;
                itemCounts[itemCount] = 0;
                for (k = 0; k < game.assetItemCount[selectedAsset]; ++k){
                    if (game.assetItems[selectedAsset][k] == i){
                        ++itemCounts[itemCount];
                        weightTotal += game.itemWeight[i];
                    }
                }
                ++itemCount;
            }
        }

        if (dirty){
            clearEntries();
            addText(game.strings[8], 108, clipHeight - 4,
                    1, 0x000000, -1);
            addText(game.strings[40], 6, clipHeight - 4,
                    1, 0x000000, -1);
            addText(game.strings[27], 72, 88, 1, 0x000000, -1);

            // The description follows the item under the cursor. Kind 0 lists the min-max values,
            // range, three accuracy/cost pairs (n/a when a cost is 0) and magazine size. Kinds 1
            // to 3 list fewer values, and any other kind gets no description.
            item = itemIds[inventoryOffset + itemCursor];
            described = true;
            if (game.itemKind[item] == 0){
                infoBuffer.delete(0, 127);
                infoBuffer.append(game.strings[47]).append(game.itemMinValue[item]).append("-").append(game.itemMaxValue[item]).append("\n");
                infoBuffer.append(game.strings[48]).append(game.itemRange[item]).append("\n");

                infoBuffer.append(game.strings[46]).append(":");
                if (game.burstCost[item] > 0)
                    infoBuffer.append(game.burstAccuracy[item]).append("% ").append(game.burstCost[item]).append("A\n");
                else
                    infoBuffer.append(" n/a\n");
                infoBuffer.append(game.strings[45]).append(":");
                if (game.snapCost[item] > 0)
                    infoBuffer.append(game.snapAccuracy[item]).append("% ").append(game.snapCost[item]).append("A\n");
                else
                    infoBuffer.append(" n/a\n");
                infoBuffer.append(game.strings[44]).append(":");
                if (game.aimedCost[item] > 0)
                    infoBuffer.append(game.aimedAccuracy[item]).append("% ").append(game.aimedCost[item]).append("A\n");
                else
                    infoBuffer.append(" n/a\n");

                infoBuffer.append(game.strings[49]).append(game.magazineSize[item]);
            }
            else if (game.itemKind[item] == 2){
                infoBuffer.delete(0, 127);
                infoBuffer.append(game.strings[47]).append(game.itemMinValue[item]).append("-").append(game.itemMaxValue[item]);
            }
            else if (game.itemKind[item] == 3){
                infoBuffer.delete(0, 127);
                infoBuffer.append(game.strings[47]).append(game.itemMinValue[item]);
            }
            else if (game.itemKind[item] == 1){
                infoBuffer.delete(0, 127);
                infoBuffer.append(game.strings[47]).append(game.itemMinValue[item]).append("-").append(game.itemMaxValue[item]).append("\n").
                append(game.strings[48]).append(game.itemRange[item]);
            }
            else
                described = false;

            /** Weight and price. */
            if (described){
                infoBuffer.append("\n").append(game.strings[63]).append(game.itemWeight[item]);
                infoBuffer.append("\n").append(game.strings[50]).append(game.itemPrice[item]);
                addText(infoBuffer.toString(), 6, 58,
                            1, 0x000000,-1);
            }

            /** Carried weight and funds. */
            infoBuffer.delete(0, 127);
            // Carried weight is shown against strength, the same limit used when buying.
            infoBuffer.append(game.strings[52]).append(' ').append(weightTotal).append('/').append(game.agentStrength[selectedAsset]).append("\n").append(game.strings[51]).append("   ").append(game.funds);
            addText(infoBuffer.toString(), 66, 106,
                        1, 0x000000,-1);

            /** Visible part of the item list, names cut to 10 characters. */
            infoBuffer.delete(0, 127);
            // k is the number of visible rows: what remains after inventoryOffset, at most 10.
            k = itemCount - inventoryOffset;
            if (k > 10)
                k = 10;
            for (i = inventoryOffset; i < inventoryOffset + k; ++i){
                String name = game.itemNames[itemIds[i]];
                temp = name.length();
                // Names are cut at 10 characters or at the first line break, whichever comes
                // first.
                if (temp > 10)
                    temp = 10;
                for (j = 0; j < temp; ++j){
                    char c;
                    if ((c = name.charAt(j)) != '\n')
                        infoBuffer.append(c);
                    else
                        break;
                }
                infoBuffer.append('\n');
            }
            addText(infoBuffer.toString(), 68, 17,
                        1, 0x000000,-1);

            infoBuffer.delete(0, 127);
            // The counts column lines up row for row with the names at x 68.
            for (i = inventoryOffset; i < inventoryOffset + k; ++i){
                infoBuffer.append (itemCounts[i]).append('\n');
            }
            addText(infoBuffer.toString(), 122, 17,
                        1, 0x000000,-1);

            addText(game.itemNames[item], 6, 40,
                        1, 0x000000, -1);

            upsertText(new StringBuffer(new String(game.strings[23])).append(" ").append(selectedAsset + 1).append(" OF 4").toString(), 60, 5,
                        1, 0x000000, -1);

            redrawAllTexts = true;
        }
    }

    private void drawArmory(Graphics g) {
        int i, a;

        if (needsRedraw){
            g.setColor(0x5B5B5B);
            g.fillRect(0, 0, clipWidth, 10);
            g.fillRect(0, clipHeight - 10, clipWidth, 10);
            drawGrid(g, 0, 10, clipWidth, clipHeight - 10 - 11);
            game.sprites.drawFrame(g, game.sprites.spriteIds[5], 44, 3);
            game.sprites.drawFrame(g, game.sprites.spriteIds[6], 115, 3);
            needsRedraw = false;
            dirty = true;
            // Setting assetChanged on the first draw makes the next update build the item list for
            // the selected asset.
            assetChanged = true; // initial
        }

        /** Panels open up during the first second. */
        if (elapsedTicks <= 500){
            // Opening animation in two steps: up to tick 500 both panels widen, up to tick 1000
            // they grow taller, the left one stopping at height 24. The method returns early, so
            // nothing else is drawn in this time.
            a = elapsedTicks / 10;
            drawPanel(g, 28 - a/2, 12, a + 2, 8);
            drawPanel(g, 87 - a/2, 12, 8 + a, 8);
            return;
        }
        else if (elapsedTicks <= 1000){
            a = (elapsedTicks - 500) / 7;
            drawPanel(g, 3, 12, 52, (a + 8 < 24 ? a + 8 : 24));
            drawPanel(g, 62, 12, 64, a + 8 + (a - 10)/2);
            return;
        }

        if (dirty){
            g.setColor(0x5B5B5B);
            g.fillRect(0, 0, clipWidth, 10);
            drawGrid(g, 0, 10, clipWidth, clipHeight - 10 - 11);
            drawPanel(g, 3, 12, 52, 24);
            drawPanel(g, 3 + 59, 12, 64, 107);

            // Highlight bar behind the selected row, 7 pixels per row from y 13.
            if (itemCursor < 10){
                g.setColor(0x000000);
                g.fillRect(64, itemCursor * 7 + (4 + 9), 60, 7);
            }
            i = itemIds[inventoryOffset + itemCursor];
            // The icon is chosen by item kind. Kind 0 uses the frame that matches the item's
            // weaponClass.
            if (game.itemKind[i] == 0){
                game.sprites.drawFrame(g, game.sprites.spriteIds[9 + game.weaponClass[i]], 29, 24);
            }
            else if (game.itemKind[i] == 1){
                game.sprites.drawFrame(g, game.sprites.spriteIds[15], 29, 24);
            }
            else if (game.itemKind[i] == 2){
                game.sprites.drawFrame(g, game.sprites.spriteIds[17], 29, 24);
            }
            else if (game.itemKind[i] == 3){
                game.sprites.drawFrame(g, game.sprites.spriteIds[16], 29, 24);
            }

            game.sprites.drawFrame(g, game.sprites.spriteIds[5], 44, 3);
            game.sprites.drawFrame(g, game.sprites.spriteIds[6], 115, 3);

            dirty = false;
        }
    }

    /* Ending screen */
    private void updateEnding() {
        // The ending has five pages. The press that would open a sixth returns to the main menu
        // instead.
        if (game.keyPressed(512) || game.keyPressed(1024) || game.keyPressed(16)){
            ++endingPage;
            if (endingPage >= 5){
                requestState(1, true);
                return;
            }
            dirty = true;
        }

        if (dirty){
            /** Clear old messages. */
            clearEntries();

            // Ending texts are the five strings starting at index 75.
            addText(game.strings[75 + endingPage], 6, 96, 1, 0x000000, -1);

            redrawAllTexts = true;
        } // end dirty
    }

    private void drawEnding(Graphics g) {
        // The first draw paints the whole picture. Later page changes repaint only the band from y
        // 90 down.
        if (needsRedraw){
            game.sprites.drawFrame(g, game.sprites.spriteIds[32], 0, 0);
            dirty = true;
            needsRedraw = false;
        }
        else if (dirty){
            g.setColor(0x000000);
            g.fillRect(0, 90, clipWidth, clipHeight - 90);
            game.sprites.drawFrame(g, game.sprites.spriteIds[8], 2, clipHeight - 6);
            dirty = false;
        }
    }

    /* Command Center screen */
    private void updateCommandCenter() {
        // The first 600 ticks only force redraws while drawCommandCenter opens its cursor panel.
        if (elapsedTicks < 600)
        {
            redrawAllTexts = true;
            return;
        }
        else if (newGame && !hasHint && elapsedTicks > 600){
            // Shown once per new game, right after the opening animation. hasHint then stays true
            // until the next new game.
            messageText = "This is the command\n"
                + "center.  This is the\n"
                + "starting point of each\n"
                + "and every mission.\n"
                + "To display in-game help\n"
                + "at any time please\n"
                + "press 0.";
            hasHint = true;
            return;
        }
        else if (game.keyPressed(4096)){
            switch (menuCursor){
                /** Usage of laboratory screen. */
                case 0:{
                    messageText = "Laboratory\n"
                        + "From here you are able\n"
                        + "to upgrade the abilities\n"
                        + "of your assets. Each\n"
                        + "ability is explained\n"
                        + "further when it is\n"
                        + "highlighted.";
                    break;
                }

                /** Usage of armory screen. */
                case 1:{
                    messageText = "Armory\n"
                        + "Visit the armory to\n"
                        + "equip your assets with\n"
                        + "new items and weapons.\n"
                        + "more equipment will\n"
                        + "become available in\n"
                        + "later missions.";
                    break;
                }

                /** Usage of briefing screen. */
                case 2:{
                    messageText = "Briefing\n"
                        + "Choose this option\n"
                        + "if you want to review\n"
                        + "your mission objectives.\n"
                        + "Press the left soft\n"
                        + "key during the brief\n"
                        + "to immediately go back.";
                    break;
                }

                /** Usage of start operation. */
                case 3:{
                    messageText = "Start Op\n"
                        + "once you are ready\n"
                        + "Select this option to\n"
                        + "bring your operatives\n"
                        + "to the dropoff point\n"
                        + "and begin the mission.\n"
                        + "Good luck.";
                    break;
                }
            } // end switch (menuCursor)
        }
        else if (game.keyPressed(128)){
            // The four positions form a 2 by 2 layout: cursor / 2 is the column and cursor % 2 the
            // row. Keys 128 and 2 step by 1, while keys 8 and 32 jump by 2 to the other column.
            // All of them wrap.
            ++menuCursor;
            if (menuCursor == 4)
                menuCursor = 0;
            dirty = true;
        }
        else if (game.keyPressed(8)){
            menuCursor -= 2;
            if (menuCursor < 0)
                menuCursor += 4;
            dirty = true;
        }
        else if (game.keyPressed(32)){
            menuCursor += 2;
            if (menuCursor >= 4)
                menuCursor -= 4;
            dirty = true;
        }
        else if (game.keyPressed(2)){
            --menuCursor;
            if (menuCursor == -1)
                menuCursor = 3;
            dirty = true;
        }
        else if (game.keyPressed(16) || game.keyPressed(512)){
            switch (menuCursor){
                /** Enter laboratory. */
                case 0:{
                    requestState(6, true);
                    break;
                }
                /** Enter armory. */
                case 1:{
                    requestState(5, true);
                    break;
                }
                /** View briefing. */
                case 2:{
                    requestState(4, true);
                    break;
                }
                /** Start mission */
                case 3:{
                    // objectiveShown is cleared so combat shows the objective dialog once on
                    // entry.
                    requestState(7, true);
                    objectiveShown = false;
                    break;
                }
            } // end switch (menuCursor)
        }
        else if (game.keyPressed(1024)){
            // Going back to the main menu saves progress first.
            game.saveProgress();
            requestState(1, true);
        }

        if (dirty) {
            // The four menu labels are placed at the corners of the 2 by 2 layout, with funds and
            // the softkey labels below.
            clearEntries();
            addText("Command Center", 34, 6, 1, 0x000000, -1);

            addText	(game.strings[25], 11, 46, 1, 0x000000, -1);
            addText	(game.strings[24], 18, 96, 1, 0x000000, -1);

            addText	(game.strings[68], 83, 46, 1, 0x000000, -1);
            addText	(game.strings[29], 82, 96, 1, 0x000000, -1);

            addText	(game.strings[51], 40, 120, 1, 0x000000, -1);
            addText	(String.valueOf(game.funds), 74, 120, 1, 0x000000, -1);

            addText	(game.strings[9], 6, clipHeight - 4, 1, 0x000000, -1);
            addText(game.strings[5], 108, clipHeight - 4, 1, 0x000000, -1);

            redrawAllTexts = true;
        }
    }

    private void drawCommandCenter(Graphics g) {
        int a;

        // The first draw paints the bars, grid and center picture, and sets dirty so the highlight
        // is drawn after the opening animation.
        if (needsRedraw) {
            g.setColor(0x5B5B5B);
            g.fillRect(0, 0, clipWidth, 10);
            g.fillRect(0, 140 + 10, clipWidth, 10);
            drawGrid(g, 0, 10, clipWidth, 140);
            game.sprites.drawFrame(g, game.sprites.spriteIds[29], clipWidth / 2, 70);
            needsRedraw = false;
            dirty = true;
        }

        /** Cursor panel opens up. */
        if (elapsedTicks <= 500){
            // For 500 ticks the cursor panel widens from its center: column 0 is centered at x 32
            // and column 1 at x 96, row 0 is at y 41 and row 1 at y 91.
            a = elapsedTicks / 9;
            drawPanel(g, 32 + 64 * (menuCursor / 2) - a/2, 25 + 50 * (menuCursor % 2) + 16, 2 + a, 9);
        }
        else if (dirty){
            drawGrid(g, 0, 10, clipWidth, 140);
            game.sprites.drawFrame(g, game.sprites.spriteIds[29], clipWidth / 2, 70);
            g.setClip(0, 10, clipWidth, clipWidth - 21);
            g.setColor(0x23FF01);
            // Each cursor position gets a green connector line drawn near its label.
            switch (menuCursor){
            /** Laboratory. */
            case 0:{
                g.drawLine(28, 49, 28, 59);
                g.drawLine(28, 59, 50, 59);
                break;
            }
            /** Armory. */
            case 1:{
                g.drawLine(29, 81, 29, 89);
                g.drawLine(29, 81, 51, 81);
                break;
            }
            /** Briefing. */
            case 2:{
                g.drawLine(96, 50, 96, 69);
                g.drawLine(79, 69, 96, 69);
                break;
            }
            /** Start mission */
            case 3:{
                g.drawLine(63, 74, 94, 74);
                g.drawLine(94, 74, 94, 87);
                break;
            }
            } // end switch (menuCursor)

            // The highlight panel is 56 wide at x 4 for column 0 and x 68 for column 1.
            drawPanel(g, 4 + 64 * (menuCursor / 2), 25 + 50 * (menuCursor % 2) + 16, 24 + 32, 9);

            dirty = false;
        }
    }

    /**
     * Builds the in-game menu: 0 actions, 1 move modes, 2 fire modes,
     * 3 usable items, 4 weapons, 5 end turn menu.
     */
    private void buildOptions(int menuType) {
        int a, k, temp;

        // Every rebuild returns the cursor to the top row and marks the HUD for rebuilding.
        // actionType records which menu executeOption will act on.
        optionScroll = 0;
        optionCursor = 0;
        menuDirty = true;

        actionType = menuType;

        Unit u = game.level.units[game.level.selectedUnit];

        switch (menuType)
        {
            // action menu
            case 0:{
                // Costs also decide which rows look disabled. Rows 0 and 1 have fixed costs of 1
                // and 10. Reload's cost depends on the class of the equipped item, and is 0 when
                // stats[5] is negative.
                optionCount = 5;
                optionCosts[0] = (short) 1;
                optionCosts[1] = (short) 10;
                optionCosts[2] = game.costs[17];
                optionCosts[3] = u.stats[5] < 0 ? 0 : game.costs[5 + 2 * game.weaponClass[u.stats[5]]];
                optionCosts[4] = game.costs[4];
                optionLabels[0] = game.strings[30];
                optionLabels[1] = game.strings[35];
                // These labels show their cost in parentheses, built from the same values stored
                // in optionCosts.
                optionLabels[2] = new StringBuffer().append(game.strings[36]).append('(').append(optionCosts[2]).append(')').toString();
                optionLabels[3] = new StringBuffer().append(game.strings[39]).append('(').append(optionCosts[3]).append(')').toString();
                optionLabels[4] = new StringBuffer().append(game.strings[64]).append('(').append(optionCosts[4]).append(')').toString();
                break;
            }
            // move modes
            case 1: {
                optionCount = 4;
                // Walk and strafe rows both show u.getMoveCost(10), and turn shows
                // u.getMoveCost(4). The last row has cost 0.
                optionCosts[0] = u.getMoveCost(10);
                optionCosts[1] = u.getMoveCost(10);
                optionCosts[2] = u.getMoveCost(4);
                optionCosts[3] = (short) 0;

                optionLabels[0] = new StringBuffer().append(game.strings[31]).append('(').append(optionCosts[0]).append(')').toString();
                optionLabels[1] = new StringBuffer().append(game.strings[33]).append('(').append(optionCosts[1]).append(')').toString();
                optionLabels[2] = new StringBuffer().append(game.strings[34]).append('(').append(optionCosts[2]).append(')').toString();
                optionLabels[3] = game.strings[42];
                break;
            }
            // fire modes
            case 2:{
                // The three fire rows get their costs from u.getFireCost for modes 0 to 2. A cost
                // of 0 later marks that mode as unavailable.
                optionCount = 4;
                optionCosts[0] = u.getFireCost(0);
                optionCosts[1] = u.getFireCost(1);
                optionCosts[2] = u.getFireCost(2);
                optionCosts[3] = (short) 0;

                optionLabels[0] = new StringBuffer().append(game.strings[46]).append('(').append(optionCosts[0]).append(')').toString();
                optionLabels[1] = new StringBuffer().append(game.strings[45]).append('(').append(optionCosts[1]).append(')').toString();
                optionLabels[2] = new StringBuffer().append(game.strings[44]).append('(').append(optionCosts[2]).append(')').toString();
                optionLabels[3] = game.strings[42];
                break;
            }
            // usable items
            case 3: {
                int l;

                // Only carried items of kind 1 or 3 are listed, each costing costs[17]. The back
                // row goes right after them, and the arrays hold 12 rows.
                itemOptionCount = 0;
                l = game.level.selectedUnit;
                for (k = 0; k < game.assetItemCount[l]; ++k){
                    temp = game.assetItems[l][k];

                    if (game.itemKind[temp] != 1 && game.itemKind[temp] != 3)
                        continue;

                    optionCosts[itemOptionCount] = game.costs[17];
                    optionLabels[itemOptionCount] = game.itemNames[temp];
                    itemOptionIds[itemOptionCount] = (short) temp;
                    /** Cut the name at the first line break. */
                    if ((a = optionLabels[itemOptionCount].indexOf('\n')) > 0)
                        optionLabels[itemOptionCount] = new String (optionLabels[itemOptionCount].substring(0, a));

                    ++itemOptionCount;
                }
                optionLabels[itemOptionCount] = game.strings[42];
                optionCosts[itemOptionCount] = (short) 0;
                optionCount = itemOptionCount + 1;
                return;
            }
            // weapons other than the current one
            case 4: {
                // optionCount starts as the number of weapons. Every weapon except the equipped
                // one is written from row 0 on, and the back row takes the last slot, so the row
                // count stays equal to the number of weapons.
                optionCount = u.weapons == null ? 0 : u.weapons.length;
                System.out.println(optionCount);
                for (k = 0, temp = 0; k < optionCount; ++k){
                    if (u.stats[5] == (game.level.units[game.level.selectedUnit].weapons[k] & 0x000000FF))
                        continue; // skip current weapon
                    optionLabels[temp] = game.itemNames[game.level.units[game.level.selectedUnit].weapons[k] & 0x000000FF];
                    if ((a = optionLabels[temp].indexOf('\n')) > 0) optionLabels[temp] = new String (optionLabels[temp].substring(0, a));
                    optionCosts[temp++] = game.costs[4];
                }
                optionLabels[optionCount - 1] = game.strings[42];
                optionCosts[optionCount - 1] = (short) 0;
                break;
            }
            // end turn menu
            case 5:{
                // The end turn menu has three rows: next agent, end turn and abort. All cost 0.
                optionCount = 3;
                optionCosts[0] = (short) 0;
                optionCosts[1] = (short) 0;
                optionCosts[2] = (short) 0;

                optionLabels[0] = game.strings[40];
                optionLabels[1] = game.strings[41];
                optionLabels[2] = game.strings[43];
                break;
            }
            default:
                return;
        } // end switch (menuType)
    }

    /** Executes the selected option of the in-game menu. */
    private void executeOption() {
        int i, k, a, temp, choice;
        Unit u = game.level.units[game.level.selectedUnit];

        // The chosen row's AP cost is checked against stats[10] before anything else. A fire mode
        // whose cost is 0 is unavailable and only beeps.
        if (u.stats[10] < optionCosts[optionScroll + optionCursor]){
            popupText = "Not enough AP";
            popupTimer = 1000;
            playErrorSound();
            return;
        }
        else if (actionType == 2 && (optionScroll + optionCursor) < 3 &&
            optionCosts[optionScroll + optionCursor] == 0){
            playErrorSound();
            return;
        }

        switch (actionType)
        {
        // action menu
        case 0:{
            switch (optionScroll + optionCursor){
            // pick move type
            case 0:{
                buildOptions(1);
                break;
            }
            // fire
            case 1:{
                if (u.stats[5] < 0){
                    popupText = "No weapon equipped";
                    popupTimer = 1000;
                    playErrorSound();
                    return;
                }
                else if (false == game.level.units[game.level.selectedUnit].hasAmmo()){
                    playErrorSound();
                    popupText = game.strings[72];
                    popupTimer = 1000;
                    return;
                }
                // Target search: if targetIndex cannot be targeted, the loop tries the following
                // indices, wrapping at enemyCount, up to enemyCount more times. If none can be
                // targeted, a popup is shown. Afterwards targetIndex is one past the unit that was
                // accepted.
                if (-1 == targetIndex)
                    targetIndex = 0;
                i = 0;
                /** Find a unit that can be targeted. */
                if (!u.canTarget(targetIndex))
                    do {
                        if (targetIndex >= game.level.enemyCount) targetIndex = 0;
                        if (i >= game.level.enemyCount){
                            popupText = game.strings[74];
                            popupTimer = 1000;
                            playErrorSound();
                            return;
                        }
                        i++;
                    } while (!u.canTarget(targetIndex++));
                game.level.selectTarget();
                buildOptions(2);
                break;
            }

            // use item
            case 2:{
                i = game.level.selectedUnit;
                itemOptionCount = 0;
                // Usable items are counted first, so an empty item menu is never opened.
                for (a = 0; a < game.assetItemCount[i]; ++a){
                    temp = game.assetItems[i][a];
                    if (game.itemKind[temp] == 1 || game.itemKind[temp] == 3)
                        ++itemOptionCount;
                }
                if (itemOptionCount <= 0){
                    popupText = "No items";
                    popupTimer = 1000;
                    playErrorSound();
                    return;
                }
                buildOptions(3);
                break;
            }
            // reload
            case 3: {
                if (u.stats[5] < 0){
                    popupText = "No weapon to reload";
                    popupTimer = 1000;
                    playErrorSound();
                    return;
                }
                temp = u.stats[11];
                /** Bits 16-23: spare magazines, 8-15: rounds, 24-31: reload cost. */
                k = (u.weapons[temp] & 0x00FF0000) >> 16;
                if (k > 0){
                    if (((u.weapons[temp] & 0x0000FF00) >> 8) < game.magazineSize[u.weapons[temp] & 0x000000FF]){
                        // Reload cost comes from bits 24-31 of the weapon word. For the word
                        // 0x0A023C05, the item is 5, rounds 60, spare magazines 2 and cost 10. A
                        // reload uses one spare magazine and refills the rounds to magazineSize.
                        a = (short) (u.stats[10] - ((u.weapons[temp] & 0xFF000000) >> 24));
                        if (a >= 0){
                            u.stats[10] = (short) a;
                            // Each mask clears one byte field before the new value is ORed in,
                            // leaving the other fields as they were.
                            u.weapons[temp] = u.weapons[temp] & 0xFF00FFFF | ((k - 1) << 16);
                            u.weapons[temp] = u.weapons[temp] & 0xFFFF00FF | (game.magazineSize[u.weapons[temp] & 0x000000FF] << 8);
                            actionMenuOpen = false;
                            game.level.refresh = true;
                            break;
                        }
                        popupText = game.strings[73];
                        popupTimer = 1000;
                        playErrorSound();
                        return;
                    } // end magazine not full
                    popupText = "Ammo already full";
                } // end ammo left
                else{
                    popupText = game.strings[72];
                }
                popupTimer = 1000;
                playErrorSound();
                break;
            }
            // change weapon
            case 4:{
                // A weapon change needs at least two weapons. Otherwise a popup is shown.
                if (u.weapons != null && u.weapons.length > 1){
                    buildOptions(4);
                    break;
                }
                popupText = "No other weapon";
                popupTimer = 1000;
                playErrorSound();
                break;
            }
            }
            break;
        } // end case 0
        // pick move type
        case 1:{
            // Rows 0 to 2 set actionPhase 1, 2 or 3 and close both menus. Row 3 only falls
            // through. In every case the action menu is rebuilt afterwards.
            switch (optionScroll + optionCursor){
            case 0:{
                actionPhase = 1;
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                menuDirty = true;
                break;
            }
            case 1:{
                actionPhase = 2;
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                menuDirty = true;
                break;
            }
            case 2:{
                actionPhase = 3;
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                menuDirty = true;
                break;
            }
            } // end switch (optionCursor)

            buildOptions(0);
            break;
        } // end case 1

        // fire type
        case 2:{
            switch (optionScroll + optionCursor){
            // burst
            case 0:{
                // Each fire row spends its AP, closes the menus and sets actionPhase 4 before
                // u.fire, then clears targeting.
                u.stats[10] -= optionCosts[optionScroll + optionCursor];
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                actionPhase = 4;
                u.fire(0);
                game.level.targeting = false;
                break;
            }
            // snap
            case 1:{
                u.stats[10] -= optionCosts[optionScroll + optionCursor];
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                actionPhase = 4;
                u.fire(1);
                game.level.targeting = false;
                break;
            }
            // aimed
            case 2:{
                u.stats[10] -= optionCosts[optionScroll + optionCursor];
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                actionPhase = 4;
                u.fire(2);
                game.level.targeting = false;
                break;
            }
            case 3:{
                buildOptions(0);
                // Going back from the fire menu resets the mission's camera.
                game.level.resetCamera(true);
                break;
            }
            } // end switch (optionCursor)

            break;
        } // end case 2
        // item use
        case 3:{
            // The last row is the back row and returns to the action menu.
            if (optionScroll + optionCursor == optionCount - 1){
                buildOptions(0);
                break;
            }
            k = itemOptionIds[optionScroll + optionCursor];
            if (game.itemKind[k] == 1){
                // thrown item; stores the unit's grid cell as throw origin
                if (game.level.units[game.level.selectedUnit].state == 6 ||
                        game.level.units[game.level.selectedUnit].state == 5) return;
                // The tile column goes in the high byte and the tile row in the low byte. With
                // 16-pixel tiles, gridX 48 and gridY 32 give (3 << 8) | 2 = 770.
                u.stats[7] = (short) ((u.gridX / game.level.tileWidth) << 8 | u.gridY / game.level.tileHeight);

                actionPhase = 5;
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
            }
            else if (game.itemKind[k] == 3){
                // healing item
                u.stats[10] -= game.costs[17];
                // Healing adds itemMinValue to stats[9], capped at stats[4], then uses up the item
                // and returns to the action menu.
                u.stats[9] += game.itemMinValue[k];
                if (u.stats[9] > u.stats[4])
                    u.stats[9] = u.stats[4];

                removeItem(game.level.selectedUnit, k);
                playSuccessSound();
                buildOptions(0);
            }

            break;
        } // end case 3
        // weapon switch
        case 4:{
            if (optionScroll + optionCursor == optionCount - 1){
                buildOptions(0);
                break;
            }
            /** Remember the choice; buildOptions resets the cursor. */
            choice = optionScroll + optionCursor;
            buildOptions(0);

            /** The list skips the current weapon. */
            if ((short) (u.weapons[choice] & 0x000000FF) < u.stats[5]){
                u.stats[5] = (short) (u.weapons[choice] & 0x000000FF);
                u.stats[11] = (short) choice;
            }
            else{
                u.stats[5] = (short) (u.weapons[choice + 1] & 0x000000FF);
                u.stats[11] = (short) (choice + 1);
            }
            u.stats[10] -= game.costs[4];
            menuDirty = true;
            break;
        } // end case 4
        // end turn menu
        case 5:{
            switch (optionScroll + optionCursor){
            // next agent
            case 0:{
                // Switching agent closes only the turn menu.
                switchAgent(true);
                turnMenuOpen = false;
                menuDirty = true;
                break;
            }
            case 1:{
                // end turn
                actionMenuOpen = false;
                turnMenuOpen = false;
                // Ending the turn closes both menus and hands over to the mission.
                game.level.endTurn();
                game.level.refresh = true;
                break;
            }
            case 2:{
                // The abort only takes effect in update(), which returns to the main menu if key
                // 1024 closes this dialog.
                abortPending = true;
                dialogText = "- Aborting operation -\n"
                + "  right softkey to quit\n"
                + "any other key to cancel";
                break;
            }
            } // end switch (optionCursor)

            break;
        } // end case 5
        } // end switch (actionType)

        // The HUD is rebuilt after every executed option, including ones that only showed a popup.
        menuDirty = true;
    }

    private void updateCombat() {
        int i, j, k, temp, x, count;
        Unit u;

        /** Show the mission objective once. */
        if (!objectiveShown){
            // The objective is shown once per entry to combat. Objective types other than 1 to 3
            // show nothing.
            objectiveShown = true;
            switch (game.level.objectiveType)
            {
            case 1:
                dialogText = "     -- Objective --\n\n  Eliminate all enemies";
                break;
            case 2:
                dialogText = "     -- Objective --\n\n  Retrieve mission item";
                break;
            case 3:
                dialogText = "     -- Objective --\n\nAssassinate all targets";
                break;
            }
        }

        /** Build main options. */
        if (needsRedraw){
            // The first update in combat builds the action menu and lets the mission take input.
            game.level.acceptingInput = true;
            // Building the action menu here gives it valid rows before the first key is handled.
            buildOptions(0);
            needsRedraw = false;
            menuDirty = true;
        } // end needsRedraw

        // While the mission is busy no key is handled and the HUD is not rebuilt.
        if (game.level.busy)
            return;

        // Keys are handled only in phase 0. In the other phases the HUD is only rebuilt.
        if (game.level.phase == 0){

            if (game.keyPressed(2)){ // scroll up
                --optionCursor;

                // Three rows are visible. Going up from the top row scrolls, and from the very top
                // it wraps to the last three rows, or to the last row for menus with fewer than
                // three. Example: 5 options wrap to scroll 2, cursor 2.
                if (optionCursor < 0){
                    optionCursor = 0;
                    if (optionScroll > 0)
                        --optionScroll;
                    else{
                        optionScroll = optionCount - 3;
                        optionCursor = 2;
                        if (optionScroll < 0){
                            optionScroll = 0;
                            optionCursor = optionCount - 1;
                        }
                    }
                }

                // In the fire menu every cursor move selects the target again.
                if (actionType == 2)
                    game.level.selectTarget();
            }

            else if (game.keyPressed(128)){ // scroll down

                ++optionCursor;
                // Going down past row 2 scrolls by one; going past the last option wraps to the
                // top.
                if (optionCursor > 2){
                    --optionCursor;
                    ++optionScroll;
                }
                if (optionScroll + optionCursor >= optionCount){
                    optionCursor = 0;
                    optionScroll = 0;
                }
                if (actionType == 2)
                    game.level.selectTarget();
            }

            else if (game.keyPressed(512)){ // action menu
                if (game.level.phase != 0)
                    return;

                u = game.level.units[game.level.selectedUnit];

                // A pending confirmation uses up this key press.
                if (confirmPending){
                    confirmPending = !confirmPending;
                    return;
                }

                // Only a unit in state 0 takes menu keys. Key 512 executes the open action menu,
                // closes an open turn menu, or opens the action menu when none is open.
                if (u.state == 0){
                    if (actionMenuOpen)
                        executeOption();
                    else if (turnMenuOpen){
                        actionType = 6;
                        turnMenuOpen = false;
                    }
                    else if (!turnMenuOpen){
                        buildOptions(0);
                        actionMenuOpen = true;
                    }

                    /** Update the HUD display. */
                    game.level.refresh = true;
                    menuDirty = true;
                }
            }
            else if (game.keyPressed(1024)){ // end turn menu
                if (game.level.phase != 0)
                    return;
                u = game.level.units[game.level.selectedUnit];

                // Key 1024 mirrors this for the turn menu. With the action menu open it closes
                // that menu and resets the camera.
                if (u.state == 0){
                    if (turnMenuOpen)
                        executeOption();
                    else if (!actionMenuOpen){
                        buildOptions(5);
                        turnMenuOpen = true;
                    }
                    else{ // cancel menu
                        actionType = 6;
                        actionMenuOpen = !actionMenuOpen;
                        game.level.resetCamera(true);
                    }

                    /** Update the HUD display. */
                    game.level.refresh = true;
                    menuDirty = true;
                }
            }

            else if (game.keyPressed(16)){ // execute option or fire
                u = game.level.units[game.level.selectedUnit];

                if (confirmPending){
                    confirmPending = !confirmPending;
                    return;
                }

                // With no menu open, key 16 goes straight to the fire menu, using the same checks
                // and target search as the fire action.
                if (!actionMenuOpen && !turnMenuOpen){
                    if (u.state == 0){
                        // open the fire menu directly
                        if (u.stats[5] < 0){
                            popupText = "No weapon equipped";
                            popupTimer = 1000;
                            playErrorSound();
                            return;
                        }
                        else if (false == game.level.units[game.level.selectedUnit].hasAmmo()){
                            playErrorSound();
                            popupText = "No Ammo - reload";
                            popupTimer = 1000;
                            return;
                        }
                        else
                        {
                            if (-1 == targetIndex)
                                targetIndex = 0;

                            i = 0;
                            if (!u.canTarget(targetIndex))
                                do {
                                    if (targetIndex >= game.level.enemyCount) targetIndex = 0;
                                    if (i >= game.level.enemyCount){
                                        popupText = game.strings[74];
                                        popupTimer = 1000;
                                        playErrorSound();
                                        return;
                                    }
                                    i++;
                                } while (!u.canTarget(targetIndex++));
                            game.level.selectTarget();
                            buildOptions(2);
                            actionMenuOpen = true;

                            return;
                        }
                    }
                }
                else
                {
                    executeOption();
                }
            }
            else if (game.keyPressed(8)){ // previous target
                // Targets can be cycled only while the fire menu is open.
                if (actionType == 2 && actionMenuOpen){
                    cycleTarget(false, game.level.units[game.level.selectedUnit]);
                }
            }
            else if (game.keyPressed(32)){ // next target
                if (actionType == 2 && actionMenuOpen){
                    cycleTarget(true, game.level.units[game.level.selectedUnit]);
                }
            }
            else if (game.keyPressed(4096)){ // help on the selected option
                // Key 4096 shows help for the highlighted row of the open menu, or the movement
                // help when no menu is open.
                switch (actionType){
                case 0:{
                    if (actionMenuOpen){
                        switch (optionScroll + optionCursor){
                            case 0:{
                                dialogText = "Move\n"
                                + "Choose this option to\n"
                                + "change your move mode.";
                                break;
                                }
                            case 1:{
                                dialogText = "Fire\n"
                                + "Press left and right\n"
                                + "to change targets.";
                                break;
                                }
                            case 2:{
                                dialogText = "Items (50 AP)\n"
                                + "Use a grenade or\n"
                                + "a repair module.";
                                break;
                                }
                            case 3:{
                                // The reload help shows the AP cost stored for row 3.
                                dialogText = "Reload (" + optionCosts[3] + " AP)\n"
                                + "Reload your current\n"
                                + "firearm.";
                                break;
                                }
                            case 4:{
                                dialogText = "Weapon (50 AP)\n"
                                + "Equip a different\n"
                                + "firearm.";
                                break;
                                }
                        }
                    }
                    else{
                        messageText =
                            "To move your character\n"
                            + "use the numpad or the\n"
                            + "direction buttons.\n"
                            + "Press the soft keys to\n"
                            + "bring up the menus.\n"
                            + "For more info on a,\n"
                            + "command just press 0.";
                    }
                    break;
                }
                case 1:{
                    switch (optionScroll + optionCursor){
                    case 0:{
                        messageText = "Walk\n"
                            + "The asset will turn\n"
                            + "while moving. 10 AP is\n"
                            + "spent during each move\n"
                            + "with an additional 4 AP\n"
                            + "when turning. diagonal\n"
                            + "moves cost 14 AP.";
                        break;
                    }
                    case 1:{
                        messageText = "Strafe\n"
                            + "Strafing will make\n"
                            + "the asset move without\n"
                            + "consuming AP to turn.\n"
                            + "Moving will cost less\n"
                            + "AP but you may not see\n"
                            + "all enemies in the area.";
                        break;
                    }
                    case 2:{
                        messageText = "Turn\n"
                            + "Button presses will \n"
                            + "make the asset face\n"
                            + "in the desired direction\n"
                            + "without walking.  This\n"
                            + "is useful for scouting\n"
                            + "areas near the asset.";
                        break;
                    }
                    }
                    break;
                }
                case 2:{
                    switch (optionScroll + optionCursor){
                    //burst
                    case 0:{
                        messageText = "Burst (" + optionCosts[0] + " AP)\n"
                            + "Multiple low accuracy\n"
                            + "shots.  The number of\n"
                            + "actual shots fired is\n"
                            + "dependent on the\n"
                            + "equipped weapon. Watch\n"
                            + "your ammo.";
                        break;
                    }
                    //snap
                    case 1:{
                        messageText = "Snap (" + optionCosts[1] + " AP)\n"
                        + "A standard single shot.\n"
                        + "Has lower accuracy\n"
                        + "than an aimed shot but\n"
                        + "consumes less AP. Has\n"
                        + "higher accuracy than a\n"
                        + "burst shot.";
                        break;
                    }
                    //aimed
                    case 2:{
                        messageText = "Aimed (" + optionCosts[2] + " AP)\n"
                        + "A high accuracy single\n"
                        + "shot.  This attack will\n"
                        + "significantly consume\n"
                        + "more AP than the other\n"
                        + "modes but will have a\n"
                        + "high probability to hit.";
                        break;
                    }
                    }
                    break;
                }
                case 5:{
                    if (turnMenuOpen){
                        switch (optionScroll + optionCursor){
                        //next agent
                        case 0:{
                        dialogText = "Next Agent\n"
                            + "Control the next asset.\n"
                            + "Hotkey - star or pound.";
                        break;
                        }
                        case 1:{
                            dialogText = "End Turn\n"
                            + "Choosing this option\n"
                            + "ends the current turn.";
                            break;
                            }
                        case 2:{
                            dialogText = "Abort Op\n"
                            + "Quit the game and\n"
                            + "go back to main menu.";
                            break;
                            }
                        }
                    }
                    else{
                        messageText = "To move your character\n"
                            + "use the numpad or the\n"
                            + "direction buttons.\n"
                            + "Press the soft keys to\n"
                            + "bring up the menus.\n"
                            + "For more info on a,\n"
                            + "command just press 0.";
                    }
                    break;
                }
                } // end switch (actionType)
            }
            // Agent switching works only with no menu open, no throw pending (actionPhase 5) and
            // an idle unit. The HUD is marked for rebuilding either way.
            if (game.keyPressed(8192)){
                if (game.level.phase == 0 && !actionMenuOpen && !turnMenuOpen && actionPhase != 5 &&
                    game.level.units[game.level.selectedUnit].state == 0){
                    switchAgent(true);
                    game.level.refresh = true;
                }
                menuDirty = true;
            }
            if (game.keyPressed(2048)){
                if (game.level.phase == 0 && !actionMenuOpen && !turnMenuOpen && actionPhase != 5 &&
                    game.level.units[game.level.selectedUnit].state == 0){
                    switchAgent(false);
                    game.level.refresh = true;
                }
                menuDirty = true;
            }

            // An open menu rebuilds its rows every frame.
            if (actionMenuOpen || turnMenuOpen)
                menuDirty = true;
        } // end phase 0

        // The HUD text is rebuilt when menuDirty is set, except after a lost mission.
        if (menuDirty && (false == missionLost)) {
            clearEntries();

            // Status text when no menu is open, or when the end-turn menu is open outside phase 0.
            if (!actionMenuOpen && (!turnMenuOpen || 0 != game.level.phase)){
                // In phase 3 both menus are forced closed.
                if (game.level.phase == 3){
                    actionMenuOpen = false;
                    turnMenuOpen = false;
                    addText("Enemy Interrupt",
                            32, 50,
                            1, 0x000000, -1);
                }
                else if (actionPhase == 0 && game.level.phase == 1){
                    // Shown in phase 1 while actionPhase is 0.
                    addText(game.strings[66], 35, 50,
                        1, 0x000000, -1);
                    addText(currentTurn + "/" + totalTurns, 90, 50,
                        1, 0x000000, -1);
                }
                else if (actionPhase == 5){
                    String str = "Press 5 or Left Softkey";
                    // Centered at 4 pixels per character: 23 characters start at 64 - 46 = 18.
                    addText(str,
                    64 - (4 * str.length() >> 1), 50,
                    1, 0x000000, -1);
                }
            }
            // options
            else{
                u = game.level.units[game.level.selectedUnit];

                // x is the column of the open menu: 8 under the action menu, 72 under the turn
                // menu.
                x = 0;
                if (actionMenuOpen)
                    x = 8;
                else if (turnMenuOpen)
                    x = 8 + 64;
                // Each of the three visible rows uses mode 1 when its cost fits in stats[10] and
                // mode 2 when it does not. Some action-menu rows also use mode 2 when they cannot
                // be used at all.
                for (i = 0; i < 3; ++i){
                    if (optionScroll + i < optionCount){
                        if (actionType == 0 && optionScroll + i == 2){
                            // count usable items; grey out if none
                            k = game.level.selectedUnit;
                            count = 0;
                            for (j = 0; j < game.assetItemCount[k]; ++j){
                                temp = game.assetItems[k][j];
                                if (game.itemKind[temp] == 1 || game.itemKind[temp] == 3)
                                    ++count;
                            }

                            // With no usable items the item row is drawn in mode 2, whatever its
                            // cost.
                            if (count <= 0){
                                addText(optionLabels[optionScroll + i],
                                    9, i * (7) + (0 + 4) + 32,
                                    2, 0x000000, -1);
                            }
                            else{
                                addText(optionLabels[optionScroll + i],
                                    9, i * (7) + (0 + 4) + 32,
                                    optionCosts[optionScroll + i] <= u.stats[10] ? 1 : 2, 0x000000, -1);
                            }
                        }
                        else if (actionType == 0 && optionScroll + i == 4){
                            // weapon change needs a second weapon
                            if (u.weapons != null && u.weapons.length >= 2)
                                addText(optionLabels[optionScroll + i],
                                    9, i * (7) + (0 + 4) + 32,
                                    optionCosts[optionScroll + i] <= u.stats[10] ? 1 : 2, 0x000000, -1);
                            else
                                addText(optionLabels[optionScroll + i],
                                    9, i * (7) + (0 + 4) + 32,
                                    2, 0x000000, -1);
                        }
                        else if (actionType == 2 && optionScroll + i < 3){
                            // Fire rows with cost 0 are drawn in mode 2.
                            if (optionCosts[optionScroll + i] != 0)
                                addText(optionLabels[optionScroll + i],
                                    x, i * (7) + (0 + 4) + 32,
                                    optionCosts[optionScroll + i] <= u.stats[10] ? 1 : 2, 0x000000, -1);
                            else
                                addText(optionLabels[optionScroll + i],
                                    x, i * (7) + (0 + 4) + 32,
                                    2, 0x000000, -1);
                        }
                        else if (actionType == 0 && (optionScroll + i) == 1){
                            if (u.stats[5] < 0)
                            {
                                addText(optionLabels[optionScroll + i],
                                    x, i * (7) + (0 + 4) + 32,
                                    2, 0x000000, -1);
                            }
                            else
                            {
                                // grey out if no unit can be targeted
                                k = 0;
                                j = 0;
                                temp = 1;
                                // Same search as the fire action, but without changing targetIndex;
                                // temp becomes 0 if no unit can be targeted.
                                if (!u.canTarget(0))
                                    do {
                                        if (j >= game.level.enemyCount)
                                            j = 0;
                                        if (k >= game.level.enemyCount){
                                            temp = 0;
                                            break;
                                        }
                                        k++;
                                    } while (!u.canTarget(j++));
                                if (temp != 0)
                                {
                                    addText(optionLabels[optionScroll + i],
                                        x, i * (7) + (0 + 4) + 32,
                                        optionCosts[optionScroll + i] <= u.stats[10] ? 1 : 2, 0x000000, -1);
                                }
                                else
                                    addText(optionLabels[optionScroll + i],
                                        x, i * (7) + (0 + 4) + 32,
                                        2, 0x000000, -1);
                            }
                        }
                        else if (actionType == 0 && (optionScroll + i) == 3){
                            // reload needs a spare magazine and a magazine that is not full
                            k = u.stats[11];
                            // A negative stats[5] or no spare magazines disables the reload row.
                            if (u.stats[5] < 0 || ((u.weapons[k] & 0x00FF0000) >> 16) <= 0)
                                addText(optionLabels[optionScroll + i],
                                    x, i * (7) + (0 + 4) + 32,
                                    2, 0x000000, -1);
                            else if (((u.weapons[k] & 0x0000FF00) >> 8) >= game.magazineSize[u.weapons[k] & 0x000000FF]){
                                addText(optionLabels[optionScroll + i],
                                    x, i * (7) + (0 + 4) + 32,
                                    2, 0x000000, -1);
                            }
                            else
                                addText(optionLabels[optionScroll + i],
                                    x, i * (7) + (0 + 4) + 32,
                                    optionCosts[optionScroll + i] <= u.stats[10] ? 1 : 2, 0x000000, -1);
                        }
                        else
                            addText(optionLabels[optionScroll + i],
                                x, i * (7) + (0 + 4) + 32,
                                optionCosts[optionScroll + i] <= u.stats[10] ? 1 : 2, 0x000000, -1);
                    }
                }
            } // end options
            // In phases 0 and 2 the softkey labels and the readouts are added.
            if (game.level.phase == 0 || game.level.phase == 2){
                if (!actionMenuOpen && !turnMenuOpen && actionPhase != 5){
                    StringBuffer str;
                    str = new StringBuffer(game.strings[23]);
                    str.append(game.level.selectedUnit + 1);
                    addText(str.toString(),
                        15, 63,
                        1, 0x000000, -1);
                    str.delete(0, str.length());
                    str.append(game.strings[8]);

                    addText(str.toString(),
                        100, 63,
                        1, 0x000000, -1);
                }
                else if (turnMenuOpen){
                    addText("Cancel",
                        6, 63,
                        1, 0x000000, -1);

                    addText("Select",
                        102, 63,
                        1, 0x000000, -1);
                }
                else{
                    addText("Select",
                        6, 63,
                        1, 0x000000, -1);

                    addText("Cancel",
                        102, 63,
                        1, 0x000000, -1);
                }

                u = game.level.units[game.level.selectedUnit];
                k = j = 0;
                if (u.stats[5] >= 0){
                    // j is the rounds in the magazine and k the spare magazines, taken from bits
                    // 8-15 and 16-23 of the equipped weapon word. Both stay 0 without a weapon.
                    j = (u.weapons[u.stats[11]] & 0x0000FF00) >> 8;
                    k = (u.weapons[u.stats[11]] & 0x00FF0000) >> 16;
                }

                if (actionPhase != 5){
                    // The rounds and health readouts are hidden under the action menu, and the AP
                    // and spare magazine readouts under the turn menu.
                    if (!actionMenuOpen)
                    addText(j + "",
                    40, 51,
                    1, 0x000000, -1);

                    if (!actionMenuOpen)
                    addText(game.level.units[game.level.selectedUnit].stats[9] + "",
                        20, 51,
                        1, 0x000000, -1);

                    if (!turnMenuOpen){
                        addText(game.level.units[game.level.selectedUnit].stats[10] + "",
                            112, 51,
                            1, 0x000000, -1);

                        addText(k + "",
                            93, 51,
                            1, 0x000000, -1);
                    }
                }
            }

            redrawAllTexts = true;
        }

        // The result screens count elapsedTicks from 0, since beginResult reset it.
        if (missionWon){
            redrawAllTexts = true;
            // y is -(clipY / 2) + 35: with clipY 125 that is -62 + 35 = -27 before the HUD
            // translation.
            addText(game.strings[21], 20, -(clipY / 2) + 35, 1, 0x000000, -1);
            if (elapsedTicks > 2000) {
                /** Last mission leads to the ending screen. */
                if (game.missionLevel == game.missionCount - 1)
                    requestState(9, true);
                else{
                    // The reward is added and progress saved only when another mission follows.
                    // The last mission goes to the ending instead.
                    game.missionLevel++;
                    // reward
                    game.funds += game.level.reward;
                    game.saveProgress();
                    requestState(4, true);
                }
                missionWon = false;
                return;
            }
        }
        else if (missionLost){
            redrawAllTexts = true;
            addText(game.strings[22], 32, -(clipY / 2) + 35, 1, 0x000000, -1);
            if (elapsedTicks > 2000) {
                requestState(1, true);
                missionLost = false;
            }
        }
    }

    /* in-game */
    private void drawCombatHud(Graphics g) {
        int yOffset;
        Unit u;

        /** The HUD is drawn 35 pixels higher. */
        g.translate(0, -35);

        g.setColor(0x000000);
        // yOffset = clipY + 54, which is 179 for state 7's clip. With the -35 translation the
        // black bar lands at screen y 144.
        yOffset = clipY + 22 + 32;
        g.setClip(clipX, yOffset, 128, 12);
        g.fillRect(clipX, yOffset, 128, 12);

        g.setColor(0x3D3D3D);
        g.setClip(clipX, yOffset - 12, 128, 17);
        g.fillRect(clipX, yOffset - 12, 128, 17);

        g.setClip(0, 132, 128, 28);
        g.setColor(0x000000);
        g.fillRect(0, 132, 128, 28);
        // horizontal white line
        g.setColor(0xFFFFFF);
        g.drawLine(0, 170, 128, 170);

        game.sprites.drawFrame(g, game.sprites.spriteIds[19], 0, clipHeight);

        // The HUD icons and the weapon frame are drawn only in phases 0 and 2, and not while a
        // throw is pending.
        if ((game.level.phase == 0 || game.level.phase == 2) && actionPhase != 5){
            game.sprites.drawFrame(g, game.sprites.spriteIds[31], 30, 46);
            game.sprites.drawFrame(g, game.sprites.spriteIds[31], 82, 46);
            game.sprites.drawFrame(g, game.sprites.spriteIds[31], 85, 46);
            game.sprites.drawFrame(g, game.sprites.spriteIds[20], 7, 46);
            game.sprites.drawFrame(g, game.sprites.spriteIds[21], 100, 44);

            u = game.level.units[game.level.selectedUnit];
            drawPanel(g, 51, 172, 27, 14);

            /** Icon of the current weapon. */
            if (u.stats[5] >= 0)
                game.sprites.drawFrame(g, game.sprites.spriteIds[9 + game.weaponClass[u.stats[5]]], 64, 50);
        }

        /** Option box background. */
        if (actionMenuOpen){
            // The menu box sits on the left for the action menu and on the right for the turn
            // menu.
            drawPanel(g, 0, 157, 64, 28);
        }
        else if (turnMenuOpen){
            drawPanel(g, 64, 157, 64, 28);
        }
        if (actionMenuOpen || turnMenuOpen){
            // draw option cursor
            if (actionMenuOpen){
                // The cursor panel sits at clipY + 32 plus 7 pixels per visible row.
                drawPanel(g, 2, clipY + optionCursor * 7 + 32, 54, 7);
            }
            else if (turnMenuOpen){
                drawPanel(g, 66, clipY + optionCursor * 7 + 32, 54, 7);
            }

            // draw scroll arrows
            if (actionMenuOpen){
                // The up arrow shows when rows are hidden above, the down arrow when more than
                // three rows remain below optionScroll.
                if (optionScroll > 0)
                    game.sprites.drawFrame(g, game.sprites.spriteIds[7], 56, 34);

                if (optionScroll + 3 < optionCount)
                    game.sprites.drawFrame(g, game.sprites.spriteIds[8], 56, 47);
            }
        }

        if (!actionMenuOpen && !turnMenuOpen && (game.level.phase == 0 || game.level.phase == 2) && actionPhase != 5){
            game.sprites.drawFrame(g, game.sprites.spriteIds[8], 3, 59);
            game.sprites.drawFrame(g, game.sprites.spriteIds[8], 120, 59);
        }

        // menuDirty is cleared here, after updateCombat has used it to rebuild the texts.
        menuDirty = false;
    }

    /**
     * Per-frame update: advances the state timer, closes popups, messages
     * and dialogs and updates the current state.
     */
    public final void update() {

        // elapsedTicks grows by the frame time. frameDelta is read again below for the popup
        // timer.
        elapsedTicks += (int) game.frameDelta();

        // Remove the popup
        if (popupText != null){
            // popupTimer counts down in the same units as elapsedTicks. A popup set to 1000 closes
            // when it passes below 0, unless key 32768 closes it first.
            popupTimer = (int) (popupTimer - game.frameDelta());
            if (popupTimer < 0){
                popupText = null;

                if (game.level != null)
                    game.level.refresh = true;
                redrawAllTexts = true;
                /** Rebuild armory and lab screens. */
                if (screenState == 5 || screenState == 6){
                dirty = true;
                needsRedraw = true;
                }
            }
            else{
                // In combat the HUD keeps updating under the popup. Other states are frozen until
                // it closes.
                if (screenState == 7){
                    game.level.refresh = true;
                    updateCombat();
                }
                if (!game.keyPressed(32768)){
                    return;
                }
                /** Prevent quitting right away. */
                game.input.delay = 0;
                popupText = null;
                if (screenState == 5 || screenState == 6){
                dirty = true;
                needsRedraw = true;
                }
            }
        }

        /** Text messages. */
        if (messageText != null){
            // Messages freeze every state except combat until key 32768 closes them.
            if (screenState == 7){
                game.level.refresh = true;
                updateCombat();
            }
            if (!game.keyPressed(32768)){
                return;
            }
            /** Prevent quitting right away. */
            game.input.delay = 0;
            messageText = null;
            // State 8 is included here so the command center redraws its panels after its help
            // message.
            if (screenState == 5 || screenState == 6 || screenState == 8){
            dirty = true;
            needsRedraw = true;
            }
        }

        if (dialogText != null){
            // A dialog freezes even the combat update until it is closed.
            if (screenState == 7){
                game.level.refresh = true;
                redrawAllTexts = true;
            }
            if (!game.keyPressed(32768)){
                return;
            }
            dialogText = null;
            if (screenState == 5 || screenState == 6 || screenState == 8){
            dirty = true;
            needsRedraw = true;
            }

            /** Movement hint after the first dialog. */
            if (!skipHint)
            {
                messageText = "To move your character\n"
                    + "use the numpad or the\n"
                    + "direction buttons.\n"
                    + "Press the soft keys to\n"
                    + "bring up the menus.\n"
                    + "For more info on a,\n"
                    + "command just press 0.";
                // The movement hint is shown only once, after the first dialog closes.
                skipHint = true;
            }

            // make sure user's desire to abort is genuine
            if (abortPending){
                // Key 1024 confirms the abort. Any other closing key cancels it.
                if (game.keyPressed(1024)){
                    requestState(1, true);
                    return;
                }
                abortPending = false;
            }
            /** Prevent quitting right away. */
            game.input.delay = 0;
        }

        // Each state has its own update; states other than 0 to 9 do nothing.
        switch (screenState) {

        case 0: { // splash
            updateSplash();
            break;
        }

        case 1: { // main menu
            updateMainMenu();
            break;
        }

        case 2: { // help
            updateCredits();
            break;
        }

        case 3: { // settings
            updateSettings();
            break;
        }
        case 4: { // briefing
            updateTyping();
            break;
        }
        case 5: { // armory
            updateArmory();
            break;
        }
        case 6: { // lab
            // The lab update runs inside a catch for NullPointerException. The exception is
            // printed and the frame goes on.
            try
            {
                updateLab();
            }
            catch (NullPointerException e)
            {
                System.out.println("exception catched: " + e);
            }
            break;
        }
        case 7: { // in-game
            updateCombat();
            break;
        }
        case 8: { // command center
            updateCommandCenter();
            break;
        }
        case 9: { // ending
            updateEnding();
            break;
        }
        } // end switch (screenState)
    }

    public final void render(Graphics g) {

        // State changes are applied at the start of a render, before anything is drawn.
        applyState(g);

        // A visible popup forces a full redraw on every frame it is shown.
        if (popupText != null){
            if (screenState == 7){
                game.level.refresh = true;
            }
            redrawAllTexts = true;
        }

        // Backdrops are drawn only on frames with redrawAllTexts set. On other frames only dirty
        // entries are painted.
        if (redrawAllTexts){
            game.sprites.setClipRect(clipX, clipY, clipWidth, clipHeight);

            switch (screenState) {

            case 0: {
                drawSplash(g);
                break;
            }

            case 1: {
                drawMainMenu(g);
                break;
            }

            case 2: {
                drawHelp(g);
                break;
            }

            case 3: {
                drawSettings(g);
                break;
            }

            case 4: {
                drawTypingBackdrop(g);
                break;
            }
            case 5: {
                drawArmory(g);
                break;
            }
            case 6: {
                drawLab(g);
                break;
            }
            case 7: {
                // texts are drawn with the HUD translation
                drawCombatHud(g);
                drawTexts(g);
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                break;
            }
            case 8: {
                drawCommandCenter(g);
                break;
            }
            case 9: {
                drawEnding(g);
                break;
            }

            } // end switch (screenState)
        } // end redrawAllTexts

        // The other states draw their texts after the backdrop, on every frame.
        if (screenState != 7){
            drawTexts(g);
        }

        // Cleared at the end, so update has to set it again before the next full redraw.
        redrawAllTexts = false;
    }

    /**
     * Draws a panel at the specified location of the specified size.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        /** Background. */
        g.setClip(x, y, width, height);
        // The clip is left at the panel rectangle after the call.
        g.setColor(0x114422);
        g.fillRect(x, y, width, height);

        /** Border. */
        g.setColor(0x2BFF48);
        // Border: full-height left and right edges, with 4-pixel marks at each corner of the top
        // and bottom edges.
        g.drawLine(x, y, x, y + height - 1);
        g.drawLine(x, y, x + 3, y);
        g.drawLine(x, y + height - 1, x + 3, y + height-1);

        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x + width - 4, y, x + width-1, y);
        g.drawLine(x + width - 4, y + height - 1, x + width-1, y + height-1);
    }

    /** Draws a grid on the surface of the specified rectangle. */
    private static void drawGrid(Graphics g, int x, int y, int width, int height) {
        int i;

        // background
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);

        // lines
        g.setColor(0x343434);
        // Lines fall on absolute coordinates that are multiples of 5, not on offsets from x and y,
        // so grids drawn at different origins line up with each other.
        for (i = x; i < x + width; ++i){
            if (i%5 == 0) {
                g.drawLine(i, y, i, y + height);
            }
        }
        for (i = y; i < y + height; ++i){
            if (i%5 == 0) {
                g.drawLine(x, i, x + width, i);
            }
        }
    }

    /** Removes one item from an asset's inventory. */
    final void removeItem(int agent, int itemID) {
        int i, j;

        // Only the first matching slot is removed, and later items shift down one slot. An item
        // that is not carried leaves everything unchanged.
        for (i = 0; i < game.assetItemCount[agent]; ++i){
            if (game.assetItems[agent][i] == itemID){
                /** Move items to fill up slot. */
                for (j = i; j < game.assetItemCount[agent] - 1; ++j){
                    game.assetItems[agent][j] = game.assetItems[agent][j + 1];
                }
                --game.assetItemCount[agent];
                return;
            }
        }
    }

    /**
     * Sound effects play only while hintsEnabled is true.
     */
    private void playErrorSound() {
        if (hintsEnabled)
            game.sprites.playSound(1);
    }

    private void playSuccessSound() {
        if (hintsEnabled)
            game.sprites.playSound(2);
    }

    /** Ends the mission as won or lost. */
    public final void beginResult(boolean won) {
        if (won){
            missionWon = true;
            game.sprites.playMusic(2);
        }
        else{
            missionLost = true;
            game.sprites.playMusic(1);
        }
        // Resetting the timer starts the 2000-tick result delay in updateCombat. Input to the
        // mission is stopped.
        elapsedTicks = 0;

        game.level.acceptingInput = false;
    }

    /** Switches to the next or previous operative. */
    private final void switchAgent(boolean next) {
        if (next)
            game.level.selectNextUnit();
        else
            game.level.selectPreviousUnit();

        // The newly selected unit is put into state 0, and actionPhase is set to 1.
        actionPhase = 1;
        game.level.units[game.level.selectedUnit].state = 0;
    }

    /** Moves the target to the next or previous unit that can be targeted. */
    private final void cycleTarget(boolean next, Unit u) {
        // Starts from the unit's current target in stats[12]; -1 means no target and only beeps.
        // The loop steps through the enemy list with wrap-around until canTarget accepts an index.
        targetIndex = u.stats[12];
        if (targetIndex == -1){
            playErrorSound();
            return;
        }
        do {
            if (next){
                ++targetIndex;
                if (targetIndex == game.level.enemyCount) targetIndex = 0;
            }
            else{
                --targetIndex;
                if (targetIndex == - 1) targetIndex = game.level.enemyCount - 1;
            }
        } while (!u.canTarget(targetIndex));
        game.level.selectTarget();
    }
}
