/*
 * Runs the game's screen flow: a per-frame update() reads input and rebuilds the text to show, and
 * paint() applies any pending screen change, draws that screen's background, then draws the text
 * overlay. Screens are numbered 0 to 9; setScreen only records the next one, and enterScreen,
 * called at the start of paint, does the image loading, clip setup and timer reset. Most text is
 * queued as Toast entries that paintOverlay draws in the system font or as bitmap-font sprite
 * frames from fontRanges[0]. Screens share needsRedraw, layoutDirty and listDirty: update sets
 * them and paint clears them. The modal texts popupText, helpText and objectiveText block the
 * current screen's update until they expire or input 32768 dismisses them.
 */
package BelvoLor;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen indices run 0 to 9, and each index also selects an entry in the four screenClip arrays,
 * so a new screen needs both a case in update and paint and a slot in every clip array.
 */
public final class MissionHud {

    /**
     * One queued line or block of text. paintOverlay draws it only when it is dirty or a full
     * redraw is due, so a toast that is not dirty and not part of a full redraw stays as it was
     * last painted.
     */
    static final class Toast {

        /**
         * Held by reference. upsertToast matches entries by this reference, not by string content.
         */
        String text;
        /**
         * Used only when mode is 0; bitmap-font modes draw sprite frames and ignore it.
         */
        int color;
        /**
         * Counts update() calls, not ticks: a positive value is decremented once per updateToasts
         * call and the toast is removed when it reaches 0. A value of 0 or below, such as the -1
         * most callers pass, is never decremented, so that toast stays until clearToasts.
         */
        int timer;
        /**
         * Top-left pen position. A newline in the text returns the pen to this x and moves it 7 px
         * down.
         */
        short x;
        short y;
        /**
         * 0 draws with the system font, 1 with bitmap glyphs and frame flags -1, 2 with bitmap
         * glyphs and flags 9. The combat menu uses mode 2 for rows that cannot be chosen. Any
         * other value is skipped and its dirty flag stays set.
         */
        int mode;
        /**
         * Set when the toast is added or replaced and cleared once it is drawn, so a changed toast
         * is painted even when needsRedraw is false.
         */
        boolean dirty;

    }

    /**
     * Maps the contiguous character codes first to last, inclusive, onto sprite frame indices; the
     * entry for character c is glyphs[c - first], and -1 means no glyph, which the drawing code
     * renders as a 4 px gap.
     */
    static final class FontRange {

        int first, last;
        short[] glyphs;

    }

    /**
     * The owning canvas; it supplies input state, frame time, the sprite sheet, the string table,
     * level data and the campaign arrays that this class reads and writes.
     */
    CMain game;

    /**
     * Set only by a new game. updateCommandCenter shows its welcome help once while this is set
     * and helpShown is still false.
     */
    boolean tutorialPending;
    boolean helpShown;
    /**
     * Cleared when the command center starts the operation, so updateCombat sets the objective
     * text once per mission entry.
     */
    boolean objectiveShown;
    boolean newGameStarted;
    boolean newGameSetup;
    /**
     * While false, dismissing objectiveText opens the movement help once and then sets this flag;
     * a loaded game starts with it set, so that help is skipped.
     */
    boolean tutorialSeen;
    /**
     * Set by the abort command. When the objective text is next dismissed, input 1024 among the
     * dismissing keys returns to the main menu; otherwise the prompt is dropped.
     */
    boolean abortPrompted;
    /**
     * Forces the current screen's paint method to run and every toast to be drawn again. paint
     * clears it after each frame, so an update that needs continuous repainting must set it again
     * every call.
     */
    boolean needsRedraw;

    /**
     * Index of the active screen; it stays -1 until the first enterScreen, and enterScreen uses
     * the old value to pick the area it clears.
     */
    int screen = -1;
    /**
     * Next screen requested by setScreen, or -1 when no change is pending; enterScreen consumes it
     * at the start of the next paint.
     */
    int pendingScreen = -1;
    /**
     * Turn counter shown as currentTurn/totalTurns on the combat status line. Both are set when
     * the briefing screen is entered, totalTurns being taken from game.level.enemyCount.
     */
    int currentTurn;
    int totalTurns;
    /**
     * Sum of game.getFrameTime() over update calls since the current screen was entered. The
     * animation and timeout thresholds below, such as 1000 or 2000, are in these same units. Menu
     * moves and endMission also reset it to restart animations or delays.
     */
    int elapsedTicks = 0;
    /**
     * When set, enterScreen fills the old screen's clip area with black and drops all toasts
     * before switching.
     */
    boolean clearOnEnter = false;

    /**
     * Short message shown in a centered panel. While it is set, update skips the screen logic
     * until popupTimer runs out or input 32768 dismisses it.
     */
    String popupText = null;
    /**
     * Larger text panel, 63 px tall. Unlike the popup it has no timer and is removed only by input
     * 32768.
     */
    String helpText = null;
    /**
     * Panel text 40 px tall, shown after popup and help; its dismissal also drives the tutorial
     * and abort follow-ups in update.
     */
    String objectiveText = null;
    /**
     * Reduced by the frame time on each update; the popup is removed once the value drops below
     * zero. Example: 1000 with a steady frame time of 50 reaches 0 after 20 updates and is removed
     * on the 21st, at -50.
     */
    int popupTimer = 0;

    /**
     * Clip rectangle of the active screen. It starts as the full display and is then copied from
     * the screenClip arrays on each screen entry; mode 0 toasts and the combat HUD position use
     * it.
     */
    short clipX;
    short clipY;
    short clipWidth;
    short clipHeight;

    /**
     * The four arrays below are indexed by screen number. Every screen uses 0,0 208x208 except
     * screen 6, which is 58 px tall, and screen 7, whose area starts at y 150, so paintCombatHud
     * places its band from clipY.
     */
    short[] screenClipX = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    short[] screenClipY = { 0, 0, 0, 0, 0, 0, 0, 150, 0, 0 };
    short[] screenClipWidth = { 208, 208, 208, 208, 208, 208, 208, 208, 208, 208 };
    short[] screenClipHeight = { 208, 208, 208, 208, 208, 208, 58, 208, 208, 208 };

    /**
     * Bold small system font. Mode 0 toasts use it, and help page 1 spaces its lines by its
     * height.
     */
    Font font;
    /**
     * Live toasts are toasts[0] to toasts[toastCount - 1]. Slots past the count keep their Toast
     * objects so later adds reuse them instead of allocating.
     */
    int toastCount = 0;
    /**
     * Index into the level's enemies used as the fire target. The fire search resets -1 to 0 and
     * wraps past game.level.enemyCount; cycleTarget reloads it from the unit first.
     */
    int targetIndex = 0;
    /**
     * Fixed capacity of 16. addToast and upsertToast return without adding anything once it is
     * full, so extra text is not shown.
     */
    Toast[] toasts = new Toast[16];

    /**
     * Filled by loadFont; every drawing path here reads only fontRanges[0], so loadFont must
     * succeed before any bitmap-font toast or panel text is painted.
     */
    int fontCount;
    FontRange[] fontRanges;

    //  Class Data
    // Main Menu
    boolean scrollDirty = true;
    /**
     * Set by setScreen on every change and consumed by the update or paint of each screen as its
     * signal to rebuild toasts or repaint the static background once.
     */
    boolean layoutDirty = true;
    /**
     * Main menu selection, 0 to 5, wrapping at both ends; it also selects the stringTable line
     * that is typed out in white.
     */
    int menuIndex = 0;
    int optionIndex = 0;
    /**
     * Flipped on the options screen. playErrorSound and playSelectSound check it before playing.
     */
    boolean soundOn = true;
    boolean vibrateOn = true;

    /**
     * True while the command menu is open on the left side of the HUD; input 512 opens and
     * confirms it, and input 1024 closes it.
     */
    public boolean actionMenuOpen = false;
    /**
     * True while the call menu is open on the right side; the soft keys swap roles here, so input
     * 1024 confirms and 512 closes it.
     */
    public boolean turnMenuOpen = false;
    /**
     * When set, the next input 512 or 16 in combat only clears it and is not otherwise handled.
     */
    public boolean pausedFlag = false;
    /***************************************************************************
     * Type Writer Mode
     **************************************************************************/
    int typeIndex;
    /**
     * typeIndex is the next character of game.level.message to print, typeLine the number of
     * completed lines (at most 15 kept), and typeX the pen offset in pixels within the line being
     * typed.
     */
    int typeLine;
    int typeX;
    /**
     * Holds the completed briefing lines, each ending in a newline; on every newline it is drawn
     * as one block and the oldest line is dropped once there are more than 15.
     */
    StringBuffer wordBuffer = new StringBuffer(256);
    /***************************************************************************
     * Lab Mode
     **************************************************************************/
    int tabIndex = 0;
    /**
     * Selected agent, shared by the lab and the armory; both wrap it within 0 to game.agentCount -
     * 1.
     */
    int itemIndex = 0;
    /**
     * Rebuild flag shared by the armory, the command center and the ending screen; popup and help
     * dismissal also set it so panels drawn over the list are restored.
     */
    boolean listDirty = false;
    /**
     * The selected stat of the current agent and the price of raising it by 10, recomputed at the
     * end of each lab update after input was handled, so a purchase uses the values shown on the
     * previous frame.
     */
    short upgradeValue = 0;
    short upgradeCost = 0;
    /**
     * Armory Mode
     */
    boolean cursorMoved = false;
    /**
     * First list row shown in the armory. rowIndex is the cursor within the 10 visible rows, so
     * the item under the cursor is itemTypes[scrollOffset + rowIndex].
     */
    int scrollOffset = 0;
    int rowIndex = 0;
    /**
     * Number of items unlocked for this mission; only the first itemCount slots of itemTypes and
     * itemCounts are valid.
     */
    int itemCount = 0;
    /**
     * Parallel arrays allocated once with game.itemTypeCount slots: the item type of each listed
     * row and how many of it the current agent holds.
     */
    byte[] itemTypes = null;
    byte[] itemCounts = null;
    /**
     * Summed weight of the current agent's items, compared with game.agentStrength of that agent
     * before each purchase.
     */
    int weightTotal = 0;
    /**
     * Mission End
     */
    int endingPage = 0;

    /***************************************************************************
     * Battle Mode
     **************************************************************************/
    int commandCursor = 0;
    /**
     * Battle menu state: optionCount rows in total, three visible at a time from optionScroll,
     * optionRow the cursor in 0 to 2. The chosen row is always optionScroll + optionRow.
     */
    int optionCount = 0;
    int optionScroll = 0;

    int optionRow = 0;
    /**
     * Labels and costs of the current menu, sized for 12 rows; a row whose cost exceeds
     * unit.stats[10] is drawn in mode 2.
     */
    String[] optionLabels = new String[12];
    short[] optionCosts = new short[12];
    int itemOptionCount = 0;
    /**
     * Item type behind each row of the use-items menu, in the same order as its labels.
     */
    short[] itemOptionTypes = new short[12];

    /**
     * Action chosen from the menus: 1 to 3 for the move modes, 4 after firing, 5 while a grenade
     * target is being placed. Value 5 hides the ammo and status parts of the HUD and blocks agent
     * switching.
     */
    int pendingAction = 0;
    /**
     * Which menu optionLabels currently holds, 0 to 5 as built by buildMenu; 6 marks a menu that
     * was cancelled.
     */
    int menuKind = 0;

    /**
     * Asks updateCombat to rebuild its toasts; it is set by menu actions and also every frame
     * while the help panel is drawn.
     */
    boolean redrawRequested = false;

    /**
     * Set by endMission; updateCombat shows the result banner and changes screen 2000 ticks later.
     */
    boolean missionWon = false;
    boolean missionLost = false;

    /**
     * Stays null when the logo image cannot be loaded.
     */
    Image logoImage = null;

    /**
     * Starts with a full-screen clip and requests screen 0 without clearing, since screen is still
     * -1 and there is no previous clip area to fill.
     */
    public MissionHud(CMain canvas) {
        this.game = canvas;

        clipX = 0;
        clipWidth = (short) game.getScreenWidth();
        clipY = 0;
        clipHeight = (short) game.getScreenHeight();
        needsRedraw = true;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        elapsedTicks = 0;
        // Must pass false: enterScreen would index the clip arrays with screen -1 if clearing were
        // requested before any screen had been entered.
        setScreen(0, false);
        try {
            // An IOException is ignored, leaving logoImage null.
            logoImage = Image.createImage("/anino.png");
        } catch (IOException ioe) {
        }
    }

    public final boolean loadFont() throws IOException {
        // Reads the font table from the canvas's stream: a count byte, then for each range a 241
        // tag, an image id byte, first and last character ints, one byte per character, and a
        // closing 238 tag.
        fontCount = game.readByte();
        fontRanges = new FontRange[fontCount];
        for (int i = 0; i < fontCount; i++) {
            // A wrong tag stops the read with false, leaving this and any later entries of
            // fontRanges null.
            if (game.readByte() != 241) {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }
            fontRanges[i] = new FontRange();
            // Glyph bytes are offsets within this image, converted to absolute frame indices with
            // game.sprites.firstFrameOf[imageId].
            short imageId = game.readByte();
            fontRanges[i].first = game.readInt();
            fontRanges[i].last = game.readInt();
            // Range is inclusive: first 32 and last 90 give 59 glyph bytes to read.
            int glyphCount = fontRanges[i].last - fontRanges[i].first + 1;
            fontRanges[i].glyphs = new short[glyphCount];
            for (int glyphIndex = 0; glyphIndex < glyphCount; glyphIndex++) {
                short glyph;
                // A byte of 0xFF marks a character with no glyph; the drawing code then advances 4
                // px without drawing.
                if ((glyph = game.readByte()) != 0xFF) {
                    fontRanges[i].glyphs[glyphIndex] = (short) (game.sprites.firstFrameOf[imageId] + glyph);
                } else {
                    fontRanges[i].glyphs[glyphIndex] = -1;
                }
            }
            if (game.readByte() != 238) {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }
            // Images imageId and imageId + 1 are loaded together, but only when imageId is not
            // already loaded.
            if (!game.sprites.isImageLoaded(imageId)) {
                game.sprites.loadImage(imageId);
                game.sprites.loadImage(imageId + 1);
            }
        }
        return true;
    }

    /**
     * Clears the list of active toasts
     */
    private void clearToasts() {
        toastCount = 0;
    }

    private void updateToasts() {
        // Removes expired toasts by swapping each with the last live one and shrinking the count,
        // so list order is not kept. After a removal i is not advanced, which makes the swapped-in
        // toast get its own countdown in the same pass.
        Toast toast;
        for (int i = 0; i < toastCount;) {
            // Only positive timers count down; -1 and 0 both mean the toast stays until
            // clearToasts.
            if (toasts[i].timer > 0) {
                if (--toasts[i].timer == 0) {
                    // If the expired toast is already last, no swap is needed; otherwise the
                    // expired object moves past the live count and stays in the array for reuse.
                    if (i != toastCount - 1) {
                        toast = toasts[toastCount - 1];
                        toasts[toastCount - 1] = toasts[i];
                        toasts[i] = toast;
                    }
                    toastCount--;
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * add toast to list
     */
    public final void addToast(String text, int x, int y, int mode, int color, int timer) {
        // At 16 live toasts the call returns and the text is not shown.
        if (toastCount == 16) {
            return;
        }

        // Allocates a Toast only the first time a slot is used; later adds overwrite every field
        // of the object already there.
        if (toasts[toastCount] == null) {
            toasts[toastCount] = new Toast();
        }

        toasts[toastCount].dirty = true;
        toasts[toastCount].text = text;
        toasts[toastCount].timer = timer;
        toasts[toastCount].x = (short) x;
        toasts[toastCount].y = (short) y;
        toasts[toastCount].color = color;
        toasts[toastCount].mode = mode;
        toastCount++;
    }

    /**
     * add toast to list if not already on the list
     */
    private void upsertToast(String text, int x, int y, int mode, int color, int timer) {
        Toast toast = null;
        int i;

        // Looks for a live toast holding the very same String object; if one is found it is
        // overwritten in place, otherwise a new slot is appended exactly as addToast would.
        for (i = 0; i < toastCount; i++) {
            toast = toasts[i];
            // Reference comparison: two equal strings built separately do not match, so only a
            // caller passing the same instance replaces its entry.
            if (toasts[i].text == text) {
                break;
            }
        }
        // Nothing matched; the same 16-slot limit as addToast applies.
        if (i == toastCount) {
            if (toastCount == 16) {
                return;
            }

            if (toasts[toastCount] == null) {
                toasts[toastCount] = new Toast();
            }

            toast = toasts[toastCount];
            toastCount++;
        }
        // The matched or new toast is marked dirty so paintOverlay draws it even when no full
        // redraw is due.
        toast.dirty = true;
        toast.text = text;
        toast.timer = timer;
        toast.x = (short) x;
        toast.y = (short) y;
        toast.mode = mode;
        toast.color = color;
    }

    /**
     * Draws the toasts, then the popup, objective and help panels, in that order, so a panel
     * covers any toast beneath it. Bitmap text advances by the glyph frame width plus 1 px, 4 px
     * for a space or a character without a glyph, and a newline goes back to the line start and 7
     * px down.
     */
    private void paintOverlay(Graphics g) {
        Toast toast;

        int i, j, k;
        int frameFlags = 0;

        FontRange range = null;
        int penX;
        int penY;
        char sym;

        // Sets the system font for mode 0 toasts; the panel text below draws sprite frames and
        // does not use it.
        g.setFont(font);

        for (i = 0; i < toastCount; i++) {

            toast = toasts[i];
            // When needsRedraw is false only changed toasts are drawn, relying on the earlier
            // drawing still being on screen.
            if (needsRedraw || toast.dirty) {

                // Mode 0 text is clipped to the active screen area.
                if (toast.mode == 0) {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(toast.color);
                    g.drawString(toast.text, toast.x, toast.y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Both bitmap modes use fontRanges[0] and differ only in the frame flags
                    // passed to drawFrameAt.
                    if (toast.mode == 1) {
                        range = fontRanges[0];
                        frameFlags = -1;
                    } else if (toast.mode == 2) {
                        range = fontRanges[0];
                        frameFlags = 9;
                    } else {
                        continue;
                    }

                    // If loadFont did not fill fontRanges[0], the toast is skipped and stays
                    // dirty.
                    if (range == null) {
                        continue;
                    }
                    // Pen starts at the toast origin and, for each newline, returns to toast.x 7
                    // px lower.
                    penX = toast.x;
                    penY = toast.y;
                    for (j = 0, k = toast.text.length(); j < k; j++) {
                        if ((sym = toast.text.charAt(j)) == '\n') {
                            penX = toast.x;
                            penY += 7;
                        } else {
                            if (sym != ' ') {
                                // Characters outside first..last take a 4 px gap; for example,
                                // with a range of 32 to 90, a lowercase 'a' (97) would be skipped
                                // this way.
                                if ((sym < range.first) || (sym > range.last)) {
                                    penX += 4;
                                    continue;
                                }

                                short glyph;
                                // Subtracting first turns the character code into the glyph slot,
                                // e.g. 'A' (65) with first 32 reads glyphs[33].
                                if ((glyph = range.glyphs[sym - range.first]) == -1) {
                                    penX += 4;
                                    continue;
                                }
                                game.sprites.drawFrameAt(g, glyph, penX, penY, frameFlags);
                                // Proportional advance: a 5 px wide glyph moves the pen 6 px.
                                penX += game.sprites.frameW[glyph] + 1;
                                continue;
                            }

                        }
                        penX += 4;
                    }

                }
                toast.dirty = false;

            }
        }

        int width = game.getScreenWidth();
        int height = game.getScreenHeight();

        // Popup panel is 92x28, placed from a height of 24, so it sits slightly lower than a true
        // center. On a 208x208 screen it starts at 58, 92.
        if (popupText != null) {
            k = popupText.length();
            game.sprites.setClipRect(0, 0, width, height);
            int panelX = (width - 92) >> 1;
            int panelY = (height - 24) >> 1;

            drawPanel(g, panelX, panelY, 92, 28);
            // Centers assuming 4 px per character over the whole string, newlines and leading
            // spaces included. "Not enough AP" (13 characters) starts at 58 + (92 - 52) / 2 = 78.
            penX = panelX + ((92 - popupText.length() * 4) >> 1);
            penY = panelY + 10;
            range = fontRanges[0];

            // Text longer than 23 characters would start left of the panel, so it falls back to 30
            // px to the left of the panel edge instead.
            if (penX < panelX) {
                penX = panelX - 30;
            }

            for (i = 0; i < k; i++) {
                if ((sym = popupText.charAt(i)) == '\n') {
                    // Every line is re-centered with the length of the entire popup, not the
                    // length of that line, so multi-line popups depend on their leading spaces for
                    // alignment.
                    penX = panelX + ((92 - popupText.length() * 4) >> 1);
                    if (penX < panelX) {
                        penX = panelX - 30;
                    }
                    penY += 7;
                } else if (sym != ' ') {
                    if ((sym < range.first) || (sym > range.last)) {
                        penX += 4;
                    } else {
                        short glyph;
                        if ((glyph = range.glyphs[sym - range.first]) == -1) {
                            penX += 4;
                        } else {
                            game.sprites.drawFrameAt(g, glyph, penX, penY, -1);
                            penX += game.sprites.frameW[glyph] + 1;
                        }
                    }
                } else {
                    penX += 4;
                }
            }
        }

        // Objective panel: on a 208x208 screen it starts at 37, 37, is (clipWidth >> 1) + 25 = 129
        // wide and 40 tall, and its text starts at 47, 47.
        if (objectiveText != null) {
            k = objectiveText.length();
            game.sprites.setClipRect(0, 0, width, height);
            drawPanel(g, (width >> 2) - 15, (height >> 2) - 15, (clipWidth >> 1) + 25, 40);
            penX = (width >> 2) - 5;
            penY = (height >> 2) - 5;
            range = fontRanges[0];
            for (i = 0; i < k; i++) {
                if ((sym = objectiveText.charAt(i)) == '\n') {
                    penX = (width >> 2) - 5;
                    penY += 7;
                } else if (sym != ' ') {
                    if ((sym < range.first) || (sym > range.last)) {
                        penX += 4;
                    } else {

                        short glyph;
                        if ((glyph = range.glyphs[sym - range.first]) == -1) {
                            penX += 4;
                            continue;
                        }
                        game.sprites.drawFrameAt(g, glyph, penX, penY, -1);
                        penX += game.sprites.frameW[glyph] + 1;
                    }
                } else {
                    penX += 4;
                }
            }
        }

        if (helpText != null) {
            // Keeps updateCombat rebuilding its toasts on every frame while help is open.
            redrawRequested = true;
            k = helpText.length();
            game.sprites.setClipRect(0, 0, width, height);
            // Help panel is 63 px tall, enough for about nine 7 px lines; on a 208x208 screen it
            // spans 37, 47 to 165, 109, with text starting at 47, 57.
            drawPanel(g, (width >> 2) - 15, (height >> 2) - 5, (width >> 1) + 25, 63);
            penX = (width >> 2) - 5;
            penY = (height >> 2) + 5;
            range = fontRanges[0];
            for (i = 0; i < k; i++) {
                if ((sym = helpText.charAt(i)) == '\n') {
                    penX = (width >> 2) - 5;
                    penY += 7;
                } else if (sym != ' ') {
                    if ((sym < range.first) || (sym > range.last)) {
                        penX += 4;
                    } else {
                        short glyph;
                        if ((glyph = range.glyphs[sym - range.first]) == -1) {
                            penX += 4;
                            continue;
                        }
                        game.sprites.drawFrameAt(g, glyph, penX, penY, -1);
                        penX += game.sprites.frameW[glyph] + 1;
                    }
                } else {
                    penX += 4;
                }
            }
        }

    }

    private void setScreen(int screen, boolean useBlank) {
        // Only records the request; loading, clearing and the clip change happen in enterScreen on
        // the next paint. Setting layoutDirty and needsRedraw makes the new screen build its text
        // and background on its first frames.
        pendingScreen = screen;
        clearOnEnter = useBlank;

        layoutDirty = true;
        needsRedraw = true;
    }

    private void enterScreen(Graphics g) {
        // Runs at the start of every paint and returns at once when no screen change is pending.
        if (pendingScreen < 0) {
            return;
        }

        // The fill uses the outgoing screen's clip area, since screen has not yet been changed;
        // toasts are cleared along with it so nothing from the old screen is redrawn.
        if (clearOnEnter) {
            game.sprites.setClipRect(screenClipX[screen], screenClipY[screen],
                    screenClipWidth[screen], screenClipHeight[screen]);
            game.sprites.fillClipRect(g, 0x000000);
            clearToasts();
        }
        // Per-screen setup follows. Each case loads the images the new screen draws and releases
        // others, so moving between screens must go through here to keep the loaded set
        // consistent.
        screen = pendingScreen;
        switch (screen) {
            // Intro: loads images 0 and 1 and starts sound 0, which the main menu stops when an
            // entry is chosen.
            case 0:
                game.sprites.loadImage(0);
                game.sprites.loadImage(1);
                game.sprites.playSound(0);
                break;

            // Main menu: frees images 11, 2 and 3, the effect images and the level, then loads the
            // menu images 0 and 1.
            case 1:
                game.sprites.unloadImage(11);
                game.sprites.unloadImage(2);
                game.sprites.unloadImage(3);
                game.sprites.freeEffectImages();

                game.unloadLevel();
                game.sprites.loadImage(0);
                game.sprites.loadImage(1);
                break;

            // Briefing: drops the menu images and loads the level for game.missionLevel;
            // game.level must be ready here because updateBriefing reads its message.
            case 4:

                game.sprites.unloadImage(0);
                game.sprites.unloadImage(1);
                game.loadLevel(game.missionLevel);
                currentTurn = 1;
                totalTurns = game.level.enemyCount;

                break;

            // Combat: frees image 2, loads the effect images, closes both menus, then saves and
            // reloads the game data so a mission always starts from the saved state.
            case 7:
                game.sprites.unloadImage(2);

                game.sprites.initEffectImages();
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.saveGame();
                game.loadGameData();
                break;

            // Command center: loads images 2 and 3.
            case 8:
                game.sprites.loadImage(2);
                game.sprites.loadImage(3);
                break;

            // Ending: restarts at page 0, frees the level and effect images, and loads image 11.
            case 9:
                endingPage = 0;
                game.unloadLevel();
                game.sprites.freeEffectImages();
                game.sprites.loadImage(11);
                break;

            default:
        }

        // The clip rectangle is taken from the arrays only after screen holds the new index.
        clipX = screenClipX[screen];
        clipY = screenClipY[screen];
        clipWidth = screenClipWidth[screen];
        clipHeight = screenClipHeight[screen];
        // Restarts the elapsed counter for the new screen's animations, and game.updateFrameTime
        // is called after the loading work above.
        elapsedTicks = 0;

        game.updateFrameTime();
        pendingScreen = -1;

    }

    private void updateIntro() {
        // The intro repaints on every frame.
        needsRedraw = true;
        // Runs before new toasts are added: the typed lines use a timer of 1, so the previous
        // frame's copies are removed here and each frame shows only the current lengths.
        updateToasts();
        // After 8000 ticks the six menu lines are typed out; line i starts at 8000 + i * 300 and
        // gains one character per 100 ticks.
        if (elapsedTicks > 8000) {
            int i;
            int len;
            int txtLen;
            for (i = 0; i < 6; i++) {
                if (elapsedTicks > 8000 + i * 300) {
                    if ((len = game.stringTable[i].length()) > (txtLen = (elapsedTicks - (8000 + i * 300))
                            / (25 * 4))) {
                        addToast(new String(game.stringTable[i].toCharArray(), 0, txtLen), 24, (52 + i * 20 + 10),
                                0, 0x787878, 1);
                    } else {
                        addToast(new String(game.stringTable[i].toCharArray(), 0, len), 24, (52 + i * 20 + 10),
                                0, 0x787878, 1);
                    }
                }
            }
        }
        // After 10000 ticks, or on input 512, 1024 or 16, the main menu follows without clearing,
        // so the intro's drawing is left for the menu to paint over.
        if (elapsedTicks > 10000 || game.isKeyPressed(512)
                || game.isKeyPressed(1024)
                || game.isKeyPressed(16)) {
            setScreen(1, false); // MAIN MENU
        }

    }

    private void paintIntro(Graphics g) {
        int j;
        int offset = 0;

        // Intro Logo
        if (elapsedTicks < 2500) {
            // First 2500 ticks show the logo centered on a fill of -1; nothing is drawn between
            // 2500 and 5000.
            game.sprites.fillClipRect(g, -1);
            offset = (game.getScreenWidth() - logoImage.getWidth()) >> 1;
            j = (game.getScreenHeight() - logoImage.getHeight()) >> 1;
            g.drawImage(logoImage, offset, j, Graphics.TOP | Graphics.LEFT);
        } else if (elapsedTicks > 5000) { // Intro Bar
            game.sprites.fillClipRect(g, 0x000000);
            if (elapsedTicks < 7500) {
                // Integer divisor: with a 208 px screen 1500 / 208 is 7, so at 6000 ticks the
                // revealed width is 1000 / 7 = 142 px.
                offset = (elapsedTicks - 5000) / (1500 / game.getScreenWidth());
            } else {
                offset = game.getScreenWidth();
            }

            // Clips to the rightmost offset pixels while the frame is drawn offset - width to the
            // left, so its right end comes into view first and the whole frame moves right as the
            // reveal grows.
            game.sprites.setClipRect(game.getScreenWidth() - offset, 0, offset, 128);
            game.sprites.drawFrame(g, 0, offset - game.getScreenWidth(), 5);
            // A light green line marks the reveal edge until the frame is fully shown.
            if (game.getScreenWidth() != offset) {
                g.setColor(128, 255, 128);
                g.drawLine(game.getScreenWidth() - offset, 5, game.getScreenWidth() - offset, 45);
            }
            game.sprites.setClipRect(clipX, clipY, clipWidth, clipHeight);
            if (elapsedTicks >= 8600) {
                // Slides frame rects[3] in from the right: at 8600 ticks x is 96 + 1400 / 20 =
                // 166, and at 10000 it reaches 96, the x where paintMainMenu draws it.
                game.sprites.drawFrame(g, game.sprites.rects[3], 64 + (10000 - elapsedTicks) / 20 + 32, 33);
            }
            for (j = 0; j < 6; j++) {
                int markerX;
                // Marker j starts moving at 6000 + j * 200 ticks; at 5500 marker 0 is at -500 / 25
                // + 14 = -6. Each settles at x 14 and at the row y the main menu uses, so the
                // change to the menu lines up.
                if (elapsedTicks < 6000 + j * 200) {
                    markerX = ((elapsedTicks - (6000 + j * 200)) / 25) + 14;
                } else {
                    markerX = 14;
                }
                game.sprites.drawFrame(g, game.sprites.rects[2], markerX, 59 + j * 20 + 3 + 10);
            }

        }
    }

    private void updateMainMenu() {
        updateToasts();

        // While the quit prompt is open only this branch runs: input 1024 or 4096 exits the game,
        // and any other key recorded in game.canvas.lastKeys closes the prompt.
        if (quitPrompt) {
            popupText = "         Press right softkey\n          to quit, any other\n            key to cancel";
            helpShown = true;
            if (!game.isKeyPressed(1024) && !game.isKeyPressed(4096)) {
                if ((!game.isKeyPressed(1024)) && (game.canvas.lastKeys != 0)) {
                    quitPrompt = false;
                }
            } else {
                game.exitGame();

            }
            return;
        } else if (game.isKeyPressed(128)) {
            menuIndex++;
            if (menuIndex > 5) {
                menuIndex = 0;
            }
            scrollDirty = true;
            layoutDirty = true;
            elapsedTicks = 0;
        } else if (game.isKeyPressed(2)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 5;
            }
            scrollDirty = true;
            layoutDirty = true;

            elapsedTicks = 0;
        } else if (game.isKeyPressed(16) || game.isKeyPressed(512)) {
            switch (menuIndex) {
                case 0: // BEGIN NEW GAME
                    game.resetCampaign();
                    tutorialPending = true;
                    helpShown = false;
                    tutorialSeen = false;
                    newGameStarted = true;
                    newGameSetup = true;
                    setScreen(4, true); // TYPEWRITER
                    break;
                case 1: // BEGIN EXISTING GAME
                    // If no saved game can be loaded, a fresh campaign is started on the same
                    // briefing screen instead.
                    if (game.loadGame() == false) {
                        game.resetCampaign();
                    }
                    tutorialPending = false;
                    helpShown = false;
                    tutorialSeen = true;
                    newGameStarted = false;
                    newGameSetup = false;
                    setScreen(4, true); // TYPEWRITER
                    break;
                case 2: // OPTIONS
                    setScreen(3, true); // OPTIONS
                    break;

                case 3: // HELP 1
                    helpPage = 1;
                    setScreen(2, true); // HELP
                    break;
                case 4: // HELP 2
                    helpPage = 2;
                    setScreen(2, true); // HELP
                    break;
                case 5: // QUIT
                    quitPrompt = true;
                    break;
                default:
            }

            // Stops any playing sound for every selection, the quit entry included.
            SpriteSheet.stopSound();
            return;
        }
        // Rebuilds all menu toasts once per layout change: the soft key label from stringTable[9]
        // and the six entries in grey, which the white highlight toast then overlays.
        if (layoutDirty) {
            clearToasts();

            needsRedraw = true;
            addToast(game.stringTable[9], 3, (game.getScreenHeight() - 5), 1, 0x000000, -1);
            for (int i = 0; i < 6; i++) {
                addToast(game.stringTable[i], 24, 52 + i * 20 + 10, 0, 0x787878, -1);
            }
            layoutDirty = false;
        }
        if (quitPrompt) {
            popupText = "          Press RSK to Exit\n          LSK to Cancel";
            helpShown = true;
            return;
        }

        // Type effect
        int len;
        // Typing effect for the selected entry at one character per 100 ticks. A 7-character entry
        // is replaced by the table's own string once elapsedTicks reaches 800 (800 / 100 = 8 > 7).
        if ((len = elapsedTicks / 100) > game.stringTable[menuIndex].length()) {
            upsertToast(game.stringTable[menuIndex], 24, 52 + menuIndex * 20 + 10, 0, 0xFFFFFF, -1);
        } else {
            upsertToast(new String(game.stringTable[menuIndex].toCharArray(), 0, len), 24, 52
                    + menuIndex * 20 + 10, 0, 0xFFFFFF, -1);
        }

        if (scrollDirty) {
            needsRedraw = true;
        }

    }

    private void paintMainMenu(Graphics g) {
        // Redraws the whole menu background each time, so menu toasts only appear when needsRedraw
        // repaints them as well.
        game.sprites.fillClipRect(g, 0x000000);
        game.sprites.drawFrame(g, game.sprites.rects[0], 0, 5);

        for (int i = 0; i < 6; i++) {
            // Unselected rows get marker rects[2]; the selected row gets rects[1] and a two-line
            // underline.
            if (i != menuIndex) {
                game.sprites.drawFrame(g, game.sprites.rects[2], 14, 59 + i * 20 + 3 + 10);
            } else {
                g.setColor(0x888888);
                g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
                // Underline grows from x 20 by elapsedTicks / 18 px: at 900 ticks it ends at 70,
                // and from 1000 it stays at 77. scrollDirty stays true while it grows, which keeps
                // the menu update asking for redraws.
                if (elapsedTicks < 1000) {
                    g.drawLine(20, 64 + i * 20 + 3 + 10, 20 + elapsedTicks / 18, 64 + i * 20 + 3 + 10);
                    g.drawLine(20, 65 + i * 20 + 3 + 10, 20 + elapsedTicks / 18, 65 + i * 20 + 3 + 10);
                    scrollDirty = true;
                } else {
                    g.drawLine(20, 64 + i * 20 + 3 + 10, 77, 64 + i * 20 + 3 + 10);
                    g.drawLine(20, 65 + i * 20 + 3 + 10, 77, 65 + i * 20 + 3 + 10);
                    scrollDirty = false;
                }
                game.sprites.drawFrame(g, game.sprites.rects[1], 14, 59 + i * 20 + 3 + 10);

            }
        }
        // The title frame at x 96 matches where the intro's sliding frame stops.
        game.sprites.drawFrame(g, game.sprites.rects[3], 96, 33);
    }

    /**
     * Set by the quit entry; updateMainMenu then shows the quit popup and waits for a key.
     */
    boolean quitPrompt = false;

    /***************************************************************************
     * Help Mode page 1 for about, page 2 for help
     **************************************************************************/
    static byte helpPage = 1;

    /**
     * helpPage is static, so the page chosen last stays set across instances. The page's lines are
     * added as toasts once when layoutDirty is set; after that only the exit keys are read.
     */
    private void updateHelp() {
        if (layoutDirty) {
            String[] helpSlice;
            // Page 1 uses system-font toasts spaced by the font height; page 2 uses bitmap-font
            // toasts 10 px apart.
            if (helpPage == 1) {
                helpSlice = new String[]{
                    "", "", "copyright 2005", "Example Studio Ltd.",
                    "v1.2.1", "", "", "", ""
                };
            } else {
                helpSlice = new String[]{
                    "BlackOps HELP:",
                    "Numpad: move Asset",
                    "5: Execute command",
                    "0: Displays in-game help text",
                    "Star: Control previous asset",
                    "Pound: Control next asset",
                    "LSK and RSK: display game menus",
                    "",
                    "Health: indicated by the cross icon",
                    "AP(Action Points): used to execute",
                    "    command given to Asset",
                    "",
                    "Tip: The nearer you are, the higher",
                    "    chance of hitting the target",
                    ""
                };
            }
            helpSlice[helpSlice.length - 1] = "";
            {
                int y = 0;
                StringBuffer stringBuffer = new StringBuffer();
                // Each line goes through the StringBuffer and becomes its own toast, so empty
                // strings still take a line of height.
                for (int i = 0; i < helpSlice.length; i++) {
                    stringBuffer.append(helpSlice[i]);
                    // Page 2 line i sits at y 10 * (i + 1) + 8, so its 15 lines run from 18 to
                    // 158.
                    if (helpPage == 1) {
                        y += font.getHeight();
                        addToast(stringBuffer.toString(), 10, y + 8, 0, 0xFFFFFF, -1);
                    } else {
                        y += 10;
                        addToast(stringBuffer.toString(), 10, y + 8, 1, 0xFFFFFF, -1);
                    }
                    stringBuffer.delete(0, stringBuffer.length());

                }
            }
            // Right-aligns stringTable[8] 5 px from the clip edge, assuming 4 px per character.
            addToast(game.stringTable[8], (clipWidth - 5) - (game.stringTable[8].length() * 4), clipHeight - 5, 1, 0x000000, -1);
            layoutDirty = false;
        }

        // Input 1024, 16 or 4096 returns to the main menu with a clear.
        if (game.isKeyPressed(1024) || game.isKeyPressed(16) || game.isKeyPressed(4096)) {
            clearToasts();
            setScreen(1, true);

        }
    }

    private void paintBlank(Graphics g) {
        game.sprites.fillClipRect(g, 0x000000);
    }

    private void updateOptions() {
        // Toggles and exits are handled only when neither up nor down is pressed this frame.
        if (!game.isKeyPressed(128) && !game.isKeyPressed(2)) {
            if (game.isKeyPressed(1024) || game.isKeyPressed(4096)) {
                clearToasts();
                setScreen(1, true);
                return;
            }
            // Confirm flips sound for row 0 and vibration for row 1 and asks for a new layout so
            // the shown state is rebuilt.
            if (game.isKeyPressed(512) || game.isKeyPressed(16)) {
                layoutDirty = true;
                if (optionIndex == 0) {
                    soundOn = !soundOn;
                } else if (optionIndex == 1) {
                    vibrateOn = !vibrateOn;
                }
            }
        }
        // Rebuilds the labels: the loop adds only stringTable[6], then the sound state
        // (stringTable[11] when on, [12] when off) beside it and the two soft key labels.
        if (layoutDirty) {
            needsRedraw = true;
            clearToasts();
            for (int i = 6; i < 7; i++) {
                addToast(game.stringTable[i], 71, (95 + (i - 6) * 18), 1, 0x000000, -1);
            }
            addToast(soundOn ? game.stringTable[11] : game.stringTable[12], 121, 95, 1, 0x000000, -1);

            addToast(game.stringTable[10], 4, game.getScreenHeight() - 5, 1, 0x000000, -1);
            addToast(game.stringTable[8], game.getScreenWidth() - 30, game.getScreenHeight() - 5, 1, 0x000000, -1);
            layoutDirty = false;
        }
    }

    private void paintOptions(Graphics g) {
        game.sprites.fillClipRect(g, 0x000000);
        game.sprites.drawFrame(g, 0, 0, 5);
        // Shifts the highlight 16 px right, so the panel for row 0 spans x 61 to 136 at y 90, next
        // to the label toast at 71, 95.
        g.translate(16, 0);
        drawPanel(g, 45, 90 + optionIndex * 18, 76, 9);
        // Subtracting the current translation brings it back to zero whatever it was before.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
    }

    private void updateBriefing() {
        // Does nothing, not even the skip keys, while no level is loaded.
        if (game.level == null) {
            return;
        }
        // Adds one character per update call, so the typing speed follows the frame rate, not
        // elapsedTicks.
        if (typeIndex < game.level.message.length()) {
            // Toasts are cleared for each character; earlier characters stay visible only because
            // paintTypewriter clears the screen just at the start of a line.
            clearToasts();
            needsRedraw = true;
            char c = game.level.message.charAt(typeIndex++);
            wordBuffer.append(c);
            // A newline closes the line: the whole buffer is redrawn as one block whose last line
            // ends at y 190, so older lines move up 7 px per line. After "AB\n" typeLine is 1 and
            // the block starts at 183, leaving 190 free for the next line.
            if (c == '\n') {
                typeLine++;
                // Beyond 15 completed lines the oldest is dropped; the buffer then holds at least
                // 16 newlines, so the search for the first one always stops inside it.
                if (typeLine > 15) {
                    // drop the oldest line together with its line break
                    int i;
                    for (i = 0; wordBuffer.charAt(i) != '\n'; i++) {
                        ;
                    }
                    wordBuffer.delete(0, i + 1);
                    typeLine = 15;
                }
                // Block y is 190 - typeLine * 7, which is 85 with the maximum of 15 lines.
                addToast(wordBuffer.toString(), 5, 190 - (typeLine * 7), 1, 0x000000, -1);
                typeX = 0;
            } else {
                // Each other character is drawn once at the pen position on the bottom line; timer
                // 1 lets updateToasts drop it on the next call.
                addToast(String.valueOf(c), 5 + typeX,
                        190, 1, 0x000000, 1);
                // Advances typeX with the same rules paintOverlay uses, so the next character
                // lands directly after this one.
                if ((c == ' ') || (c < fontRanges[0].first) || (c > fontRanges[0].last)) {
                    typeX += 4;
                } else {
                    short glyph;
                    if ((glyph = fontRanges[0].glyphs[c - fontRanges[0].first]) == -1) {
                        typeX += 4;
                    } else {
                        typeX += game.sprites.frameW[glyph] + 1;
                    }
                }
            }
            // The soft key label from stringTable[53] is added on the first character after entry
            // and with every line block, because the per-character clear removes it.
            if (layoutDirty || (c == '\n')) {
                addToast(game.stringTable[53], 3, game.getScreenHeight() - 4, 1, 0x000000, -1);
                layoutDirty = false;
            }
        }
        // Input 512 or 16 skips to the command center, resetting the typing state so the next
        // briefing starts from its first character.
        if (game.isKeyPressed(512) || game.isKeyPressed(16)) {
            typeIndex = 0;
            typeLine = 0;
            typeX = 0;
            wordBuffer.delete(0, wordBuffer.length());
            setScreen(8, true);
            clearToasts();
            SpriteSheet.stopSound();
        }
    }

    private void paintTypewriter(Graphics g) {
        // Clears the screen only at the start of a line, when the whole block of earlier lines is
        // about to be redrawn.
        if (typeX == 0) {
            game.sprites.fillClipRect(g, 0x000000);
        }
    }
    /**
     * Scratch buffer shared by the lab and the armory; delete(0, 127) empties any content of up to
     * 127 characters because the end index is clamped to the length.
     */
    StringBuffer textBuffer = new StringBuffer(128);

    private void updateLab() {
        // For the first 1000 ticks only the opening panel animation runs and no keys are read.
        if (elapsedTicks < 1000) {
            needsRedraw = true;
            return;
        }
        // Key handling comes first; the stat value and cost below are then refreshed from the
        // agent's data, so the screen shows the result of this frame's purchase.
        if (game.isKeyPressed(4096)) {
            helpText = "welcome to the lab.\nFrom here you are able\nto upgrade the abilities\nof your assets. Each\nability is explained\nfurther when it is\nhighlighted.";
        } else if (game.isKeyPressed(128)) {
            tabIndex++;
            if (tabIndex > 4) {
                tabIndex = 0;
            }
        } else if (game.isKeyPressed(2)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = 4;
            }
        } else if (game.isKeyPressed(16)) {
            // Confirm on tab 4, the record view, moves to the next agent instead of buying.
            if (tabIndex == 4) {
                itemIndex++;
                if (itemIndex >= game.agentCount) {
                    itemIndex = 0;
                }
                listDirty = true;
                return;
            }
            // Refused at 150 or above with stringTable[71], or when funds are short with
            // stringTable[69]. Otherwise the stat rises by 10, e.g. accuracy 60 becomes 70 for the
            // cost shown.
            if (upgradeValue >= 150) {
                popupText = this.game.stringTable[71];
                this.popupTimer = 1000;
            } else if (game.funds < upgradeCost) {
                popupText = this.game.stringTable[69];
                this.popupTimer = 1000;
            } else {
                game.funds -= upgradeCost;
                if (tabIndex == 0) {
                    game.agentAccuracy[itemIndex] = (short) (upgradeValue + 10);
                } else if (tabIndex == 1) {
                    game.agentStrength[itemIndex] = (short) (upgradeValue + 10);
                } else if (tabIndex == 2) {
                    game.agentEndurance[itemIndex] = (short) (upgradeValue + 10);
                } else if (tabIndex == 3) {
                    game.agentSpeed[itemIndex] = (short) (upgradeValue + 10);
                }
            }
        } else if (game.isKeyPressed(8) || game.isKeyPressed(2048)) {
            itemIndex--;
            if (itemIndex < 0) {
                itemIndex = game.agentCount - 1;
            }
        } else if (game.isKeyPressed(32) || game.isKeyPressed(512) || game.isKeyPressed(8192)) {
            itemIndex++;
            if (itemIndex >= game.agentCount) {
                itemIndex = 0;
            }
        } else if (game.isKeyPressed(1024)) {
            setScreen(8, true);
        }
        // Tab 4 leaves upgradeValue unchanged from its last stat tab.
        if (tabIndex == 0) {
            upgradeValue = game.agentAccuracy[itemIndex];
        } else if (tabIndex == 1) {
            upgradeValue = game.agentStrength[itemIndex];
        } else if (tabIndex == 2) {
            upgradeValue = game.agentEndurance[itemIndex];
        } else if (tabIndex == 3) {
            upgradeValue = game.agentSpeed[itemIndex];
        }
        // Cost grows linearly above game.globals[3]: with globals 1 to 3 equal to 100, 5 and 50, a
        // stat of 60 costs 100 + 5 * 10 = 150.
        upgradeCost = (short) (game.globals[1] + game.globals[2] * (upgradeValue - game.globals[3]));

        // All lab toasts are rebuilt on every frame after the first 1000 ticks.
        clearToasts();
        // Labels at x 96 and values at x 166 each use a blank line between rows, giving 14 px
        // spacing that matches the row highlight in paintLab.
        textBuffer.delete(0, 127);
        textBuffer.append(game.stringTable[13]).append("\n\n");
        textBuffer.append(game.stringTable[15]).append("\n\n");
        textBuffer.append(game.stringTable[17]).append("\n\n");
        textBuffer.append(game.stringTable[19]);

        addToast(textBuffer.toString(), 96, 25, 1, 0x000000, -1);
        textBuffer.delete(0, 127);
        textBuffer.append(game.agentAccuracy[itemIndex]).append("%\n\n");
        textBuffer.append(game.agentStrength[itemIndex]).append("%\n\n");
        textBuffer.append(game.agentEndurance[itemIndex]).append("%\n\n");
        textBuffer.append(game.agentSpeed[itemIndex]).append("%\n\n");
        addToast(textBuffer.toString(), 166, 25, 1, 0x000000, -1);

        // Stat tabs show stringTable[14 + 2 * tabIndex] with the upgrade cost at 149, 122; the
        // cost toast goes through upsertToast with a new string each frame.
        if (tabIndex < 4) {
            addToast(game.stringTable[14 + tabIndex * 2], 99, 90, 1, 0x000000, -1);
            addToast(game.stringTable[26], 99, 130, 1, 0x000000, -1);
            addToast(game.stringTable[50], 99, 122, 1, 0x000000, -1);
            textBuffer.delete(0, 127);
            textBuffer.append(upgradeCost);
            upsertToast(textBuffer.toString(), 149, 122, 1, 0x000000, -1);
        } else {
            // The record view picks a rank text from the agent's strongest stat among accuracy,
            // strength and endurance, with bands below 70, below 100, and 100 or more.
            addToast(game.stringTable[54], 99, 90, 1, 0x000000, -1);
            textBuffer.delete(0, 127);
            // Accuracy wins only if it is strictly greater than both others; otherwise strength
            // wins only if strictly greater than endurance. Accuracy 80, strength 80 and endurance
            // 50 give the strength branch, so 80 selects stringTable[59].
            if ((game.agentAccuracy[itemIndex] > game.agentStrength[itemIndex])
                    && (game.agentAccuracy[itemIndex] > game.agentEndurance[itemIndex])) {
                if (game.agentAccuracy[itemIndex] < 70) {
                    textBuffer.append(game.stringTable[56]);
                } else if (game.agentAccuracy[itemIndex] < 100) {
                    textBuffer.append(game.stringTable[57]);
                } else {
                    textBuffer.append(game.stringTable[58]);
                }
            } else if (game.agentStrength[itemIndex] > game.agentEndurance[itemIndex]) {
                if (game.agentStrength[itemIndex] < 70) {
                    textBuffer.append(game.stringTable[56]);
                } else if (game.agentStrength[itemIndex] < 100) {
                    textBuffer.append(game.stringTable[59]);
                } else {
                    textBuffer.append(game.stringTable[60]);
                }
            } else {
                if (game.agentEndurance[itemIndex] < 70) {
                    textBuffer.append(game.stringTable[56]);
                } else if (game.agentEndurance[itemIndex] < 100) {
                    textBuffer.append(game.stringTable[61]);
                } else {
                    textBuffer.append(game.stringTable[62]);
                }
            }

            textBuffer.append('\n');
            textBuffer.append(game.agentKills[itemIndex]);
            upsertToast(textBuffer.toString(), 129, 90, 1, 0x000000, -1);
            addToast(game.stringTable[55], 99, 122, 1, 0x000000, -1);
        }
        textBuffer.delete(0, 127);

        textBuffer.append(game.stringTable[51]);
        textBuffer.append("    ");
        textBuffer.append(game.funds);
        // Centers the funds line over the area right of x 83, at 4 px per character, then moves it
        // 16 px left.
        addToast(textBuffer.toString(), (83 + ((game.getScreenWidth() - 83 - textBuffer.length() * 4) >> 1)) - 16, 167,
                1, 0x000000, -1);

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(game.stringTable[23]).append(" ").append(itemIndex + 1).append(" OF ").append(game.agentCount);
        // Header "<label> n OF count", centered at 4 px per character and shifted 16 px right.
        addToast(textBuffer.toString(), (game.getScreenWidth() - textBuffer.length() * 4 >> 1) + 16, 5, 1, 0x000000, -1);

        addToast(game.stringTable[40], 4, (game.getScreenHeight() - 4), 1, 0x000000, -1);
        addToast(game.stringTable[8], (game.getScreenWidth() - 20), (game.getScreenHeight() - 4), 1, 0x000000, -1);
        needsRedraw = true;

    }

    private void paintLab(Graphics g) {

        // Redraws the grid, the stat artwork and the top bar on every lab paint, so the panels
        // below are drawn on a fresh background.
        drawGrid(g, 0, 10, game.getScreenWidth(), game.getScreenHeight() - 21);
        // Keeps rects[4] out of the bottom 11 px band.
        game.sprites.setClipRect(0, 0, game.getScreenWidth(), game.getScreenHeight() - 11);
        game.sprites.drawFrame(g, game.sprites.rects[4], 0, 18);
        g.setColor(0x5B5B5B);
        g.setClip(0, 0, game.getScreenWidth(), 10);
        g.fillRect(0, 0, game.getScreenWidth(), 10);
        game.sprites.drawFrame(g, game.sprites.rects[5], 5, 1);
        game.sprites.drawFrame(g, game.sprites.rects[6], game.getScreenWidth() - 5 - 8, 1);

        // panels grow in, then settle at their final size
        if (elapsedTicks <= 1000) {
            // Panels first widen from x 128: at t = elapsedTicks / 10 = 40 (400 ticks) they reach
            // x 88 and width 90, their final size. The row highlight's y 21 + 14 * tabIndex
            // follows the stat labels, which are 14 px apart from y 25.
            if (elapsedTicks <= 400) {
                int elapsedTime = elapsedTicks / 10;
                if (tabIndex < 4) {
                    drawPanel(g, 112 - elapsedTime + 16, 21 + 14 * tabIndex,
                            10 + elapsedTime * 2, 7);
                }
                drawPanel(g, 112 - elapsedTime + 16, 86, 10 + elapsedTime * 2, 10);
            } else {
                // Then the description panel grows downward by 1 px per 16 ticks, 47 px tall at
                // 1000 ticks, before it settles at 50.
                int elapsedTime = (elapsedTicks - 400) / 16;
                if (tabIndex < 4) {
                    drawPanel(g, 88, 21 + 14 * tabIndex, 90, 7);
                }
                drawPanel(g, 88, 85, 90, 10 + elapsedTime);
            }
        } else {
            // After the animation, tab 4 highlights the header at the top instead of a stat row.
            if (tabIndex < 4) {
                drawPanel(g, 88, 21 + 14 * tabIndex, 90, 7);
            } else {
                drawPanel(g, 86, 1, 64, 7);
            }
            drawPanel(g, 88, 85, 90, 50);
        }
    }

    private void updateArmory() {
        // Keys are ignored for the first 1000 ticks; by then paintArmory has set cursorMoved, so
        // the item arrays exist before any key reads them.
        if (elapsedTicks <= 1000) {
            needsRedraw = true;
            return;
        }
        if (game.isKeyPressed(4096)) {
            helpText = "more equipment will\nbecome available in\nlater missions. You can\nonly buy as much as \nyour asset can carry\nand only one of each\nfirearm.";
        } else if (game.isKeyPressed(1024)) {
            setScreen(8, true);
        } else {
            // Up moves the cursor, scrolls when the cursor is at the top of the view, and at the
            // very first item wraps to the last one. With 14 items that gives scrollOffset 4 and
            // rowIndex 9.
            if (game.isKeyPressed(2)) {
                rowIndex--;
                if (rowIndex < 0) {
                    rowIndex = 0;
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        rowIndex = itemCount - 1;
                        if (rowIndex >= 10) {
                            scrollOffset = rowIndex - (10 - 1);
                            rowIndex = 10 - 1;
                        }
                    }
                }
                listDirty = true;
            } else if (game.isKeyPressed(128)) {
                rowIndex++;
                if (scrollOffset + rowIndex >= itemCount) {
                    scrollOffset = 0;
                    rowIndex = 0;
                } else if (rowIndex >= 10) {
                    scrollOffset++;
                    rowIndex--;
                    listDirty = true;
                }
                listDirty = true;
            } else if (game.isKeyPressed(16)) {
                int alreadyOwned;
                // The item under the cursor; purchase checks and the single-buy rule below all use
                // this type.
                byte itemType = itemTypes[scrollOffset + rowIndex];
                // The checks run in this order: item count against game.maxItems, price against
                // game.funds, then carried weight against game.agentStrength of the entry.
                if (game.agentItemCount[itemIndex] >= game.maxItems) {
                    popupText = "Item Limit Reached";
                    popupTimer = 1000;

                } else if (game.funds < game.itemPrice[itemType]) {
                    popupText = game.stringTable[69];
                    popupTimer = 1000;
                } else if ((weightTotal + game.itemWeight[itemType]) > game.agentStrength[itemIndex]) {
                    popupText = game.stringTable[70];
                    popupTimer = 1000;
                } else {
                    // only one of some item types may be bought
                    alreadyOwned = 0;

                    // For items whose game.itemKind is 0 or 2 a second copy is refused, and item
                    // types 15, 16 and 17 count as one for this rule.
                    if ((game.itemKind[itemType] == 2) || (game.itemKind[itemType] == 0)) {
                        for (int i = 0; i < game.agentItemCount[itemIndex]; i++) {
                            if (game.agentItems[itemIndex][i] == itemType) {
                                alreadyOwned = 1;
                                popupText = "Can only buy 1";
                                popupTimer = 1000;
                                break;
                            } else if ((itemType == 15 || itemType == 16 || itemType == 17)
                                    && (game.agentItems[itemIndex][i] == 15 || game.agentItems[itemIndex][i] == 16 || game.agentItems[itemIndex][i] == 17)) {
                                alreadyOwned = 1;
                                popupText = "Can only buy 1";
                                popupTimer = 1000;
                                break;
                            }

                        }
                    }

                    // A purchase appends the type to the agent's item list, updates the row count,
                    // pays the price and adds the weight.
                    if (alreadyOwned == 0) { // Purchase
                        game.agentItems[itemIndex][game.agentItemCount[itemIndex]] = itemType;
                        game.agentItemCount[itemIndex]++;
                        itemCounts[scrollOffset + rowIndex]++;
                        game.funds -= game.itemPrice[itemType];
                        weightTotal += game.itemWeight[itemType];
                        listDirty = true;
                    }

                }

            } else if (game.isKeyPressed(8)) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = game.agentCount - 1;
                }
                cursorMoved = true;
                listDirty = true;
            } else if (game.isKeyPressed(32)) {
                // With GameCanvas.rightArrowKey set, input 32 moves to the next entry instead of
                // selling.
                if (GameCanvas.rightArrowKey) {
                    itemIndex++;
                    if (itemIndex >= game.agentCount) {
                        itemIndex = 0;
                    }
                    cursorMoved = true;
                    listDirty = true;
                    return;
                }
                // Selling removes one item of the row's type, but only if the agent holds one.
                if (itemCounts[scrollOffset + rowIndex] > 0) {
                    byte type = itemTypes[scrollOffset + rowIndex];
                    itemCounts[scrollOffset + rowIndex]--;
                    weightTotal -= game.itemWeight[type];
                    // Refund is half the price, rounded down by integer division: a price of 75
                    // returns 37.
                    game.funds += game.itemPrice[type] / 2;
                    removeItem(itemIndex, type);
                    listDirty = true;
                } else {
                    popupText = "Nothing to sell";
                    popupTimer = 1000;
                }

            } else if (game.isKeyPressed(512) || game.isKeyPressed(8192)) {
                itemIndex++;
                if (itemIndex >= game.agentCount) {
                    itemIndex = 0;
                }
                cursorMoved = true;
                listDirty = true;
            } else if (game.isKeyPressed(2048)) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = game.agentCount - 1;
                }
                cursorMoved = true;
                listDirty = true;
            }
        }

        // Rebuilds the list from the items with game.itemUnlockLevel at or below game.missionLevel.
        // Counts and total weight are recomputed from the entry's owned items. The arrays are
        // allocated once with game.itemTypeCount slots.
        if (cursorMoved == true) {
            // The rebuild recomputes counts and weight from the agent's item list, so the row
            // counts and weight after a purchase or sale come from that list.
            if (itemTypes == null) {
                itemTypes = new byte[game.itemTypeCount];
                itemCounts = new byte[game.itemTypeCount];
            }
            itemCount = 0;
            weightTotal = 0;
            for (int i = 0; i < game.itemTypeCount; i++) {
                // Items whose unlock level is above the current mission are left out of the list.
                if (game.itemUnlockLevel[i] <= game.missionLevel) {
                    itemTypes[itemCount] = (byte) i;
                    itemCounts[itemCount] = 0;
                    for (int j = 0; j < game.agentItemCount[itemIndex]; j++) {
                        if (game.agentItems[itemIndex][j] == i) {
                            itemCounts[itemCount]++;
                            weightTotal += game.itemWeight[i];
                        }
                    }
                    itemCount++;
                }
            }

        }
        // Rebuilds every armory toast: soft key labels, the details block for the item type,
        // weight and funds, the visible names, their counts, and the header.
        if (listDirty) {
            clearToasts();
            addToast(game.stringTable[8], 172, (game.getScreenHeight() - 4), 1, 0x000000, -1);
            addToast(game.stringTable[40], -10, game.getScreenHeight() - 4, 1, 0x000000, -1);
            addToast(game.stringTable[27], 96, 118, 1, 0x000000, -1);
            byte itemType = itemTypes[scrollOffset + rowIndex];
            // The details block depends on game.itemKind: kind 0 has the full fire-mode table,
            // kind 1 a value range and range, kind 2 a value range, and kind 3 a single value.
            // Each one ends with weight and price.
            if (game.itemKind[itemType] == 0) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.stringTable[47]).append(game.itemMinValue[itemType]).append("-").append(game.itemMaxValue[itemType]).append("\n");
                textBuffer.append(game.stringTable[48]).append(game.itemRange[itemType]).append("\n");
                textBuffer.append(game.stringTable[46]).append(":");
                // A fire mode with cost 0 is shown as " n/a"; otherwise as accuracy with a "%"
                // sign and cost with an "A" suffix.
                if (game.burstCost[itemType] > 0) {
                    textBuffer.append(game.burstAccuracy[itemType]).append("% ").append(game.burstCost[itemType]).append("A\n");
                } else {
                    textBuffer.append(" n/a\n");
                }
                textBuffer.append(game.stringTable[45]).append(":");

                if (game.snapCost[itemType] > 0) {
                    textBuffer.append(game.snapAccuracy[itemType]).append("% ").append(game.snapCost[itemType]).append("A\n");
                } else {
                    textBuffer.append(" n/a\n");
                }
                textBuffer.append(game.stringTable[44]).append(":");
                if (game.aimedCost[itemType] > 0) {
                    textBuffer.append(game.aimedAccuracy[itemType]).append("% ").append(game.aimedCost[itemType]).append("A\n");
                } else {
                    textBuffer.append(" n/a\n");
                }
                textBuffer.append(game.stringTable[49]).append(game.magazineSize[itemType]).append("\n");
                textBuffer.append(game.stringTable[63]).append(game.itemWeight[itemType]).append("\n");
                textBuffer.append(game.stringTable[50]).append(game.itemPrice[itemType]);

                addToast(textBuffer.toString(), 23, 98, 1, 0x000000, -1);
            } else if (game.itemKind[itemType] == 2) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.stringTable[47]).append(game.itemMinValue[itemType]).append("-").append(game.itemMaxValue[itemType]).append("\n");
                textBuffer.append(game.stringTable[63]).append(game.itemWeight[itemType]).append("\n");
                textBuffer.append(game.stringTable[50]).append(game.itemPrice[itemType]);
                addToast(textBuffer.toString(), 23, 88, 1, 0x000000, -1);
            } else if (game.itemKind[itemType] == 3) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.stringTable[47]).append(game.itemMinValue[itemType]).append("\n");
                textBuffer.append(game.stringTable[63]).append(game.itemWeight[itemType]).append("\n");
                textBuffer.append(game.stringTable[50]).append(game.itemPrice[itemType]);
                addToast(textBuffer.toString(), 23, 88, 1, 0x000000, -1);
            } else if (game.itemKind[itemType] == 1) {
                textBuffer.delete(0, 127);
                textBuffer.append(game.stringTable[47]).append(game.itemMinValue[itemType]).append("-").append(game.itemMaxValue[itemType]).append("\n");
                textBuffer.append(game.stringTable[48]).append(game.itemRange[itemType]).append("\n");
                textBuffer.append(game.stringTable[63]).append(game.itemWeight[itemType]).append("\n");
                textBuffer.append(game.stringTable[50]).append(game.itemPrice[itemType]);
                addToast(textBuffer.toString(), 23, 88, 1, 0x000000, -1);
            }
            textBuffer.delete(0, 127);
            textBuffer.append(game.stringTable[52]).append(' ').append(weightTotal).append('/').append(game.agentStrength[itemIndex]).append("\n");
            textBuffer.append(game.stringTable[51]).append("   ").append(game.funds);
            addToast(textBuffer.toString(), 90, 136, 1, 0x000000, -1);

            textBuffer.delete(0, 127);
            // Up to 10 rows from scrollOffset: with 14 items and scrollOffset 4 that is rows 4 to
            // 13, and with 6 items and scrollOffset 0 it is rows 0 to 5.
            int end = itemCount - scrollOffset;

            if (end > 10) {
                end = 10;
            }
            for (int i = scrollOffset; i < (scrollOffset + end); i++) {
                String s = game.itemNames[itemTypes[i]];
                int l;
                // Names are cut at 10 characters or at their first newline, whichever comes first.
                if ((l = s.length()) > 10) {
                    l = 10;
                }
                for (int j = 0; (j < l)
                        && (s.charAt(j) != '\n'); j++) {
                    textBuffer.append(s.charAt(j));
                }
                textBuffer.append('\n');

            }
            addToast(textBuffer.toString(), 92, 47, 1, 0x000000, -1);

            textBuffer.delete(0, 127);
            // Counts go in a second column at x 146 with the same 7 px line spacing as the names.
            for (int i = scrollOffset; i < scrollOffset + end; i++) {
                textBuffer.append(itemCounts[i]).append('\n');

            }
            addToast(textBuffer.toString(), 146, 47, 1, 0x000000, -1);
            addToast(game.itemNames[itemType], 23, 70, 1, 0x000000, -1);
            // Header built as a new string each time, with the agent number counted from 1.
            upsertToast(new StringBuffer().append(new String(game.stringTable[23])).append(' ').append(itemIndex + 1).append(" OF 4").toString(), 65, 5, 1, 0x000000, -1);
            needsRedraw = true;
        }

    }

    private void paintArmory(Graphics g) {
        // First paint after entry: draws the top bar and grid, and sets listDirty and cursorMoved
        // so the next update builds the list.
        if (layoutDirty) {
            g.setColor(0x5B5B5B);
            g.fillRect(0, 0, clipWidth, 10);
            drawGrid(g, 0, 10, game.getScreenWidth(), game.getScreenHeight() - 21);
            layoutDirty = false;
            listDirty = true;
            cursorMoved = true;
        }
        // Every following panel is drawn 16 px right of its given x; this method does not undo the
        // translation.
        g.translate(16, 0);
        // For the first 500 ticks the panels widen: with t = elapsedTicks / 10, the left panel at
        // t 50 is x 20, width 52, its final size.
        if (elapsedTicks <= 500) {
            int elapsedTime = elapsedTicks / (30 / 3);
            drawPanel(g, 45 - elapsedTime / 2, 42, 2 + elapsedTime, 8);
            drawPanel(g, 111 - elapsedTime / 2, 42, 8 + elapsedTime, 8);

        } else if (elapsedTicks <= 1000) {
            // From 500 to 1000 ticks the panels grow downward 1 px per 7 ticks; the left one is
            // capped at 24 px.
            int elapsedTime = (elapsedTicks - 500) / 7;
            drawPanel(g, 20, 42, 52, elapsedTime + 8 < 24 ? elapsedTime + 8
                    : 24);
            drawPanel(g, 86, 42, 64, elapsedTime + 8);

        } else {
            // After the animation, the static part is redrawn only when the list changed: a black
            // bar marks row rowIndex at y 43 + 7 * rowIndex, and the icon depends on the item's
            // kind.
            if (listDirty) {
                g.setColor(0x5B5B5B);
                g.fillRect(20, 0, clipWidth - 40, 10);
                drawGrid(g, 1, 10, game.getScreenWidth(), game.getScreenHeight() - 21);
                drawPanel(g, 20, 42, 52, 24);
                drawPanel(g, 86, 42, 64, 87);
                if (rowIndex < 10) {
                    g.setColor(0x000000);
                    g.fillRect(88, 44 - 1 + rowIndex * 7, 60, 7);
                }
                // Kind 0 items use the icon rects[9 + game.weaponClass[type]], the same index the
                // combat HUD uses for the equipped weapon.
                byte itemType = itemTypes[scrollOffset + rowIndex];
                if (game.itemKind[itemType] == 0) {
                    game.sprites.drawFrame(g, game.sprites.rects[9 + game.weaponClass[itemType]], 46, 54);
                } else if (game.itemKind[itemType] == 1) {
                    game.sprites.drawFrame(g, game.sprites.rects[15], 46, 54);
                } else if (game.itemKind[itemType] == 2) {
                    game.sprites.drawFrame(g, game.sprites.rects[17], 46, 54);
                } else if (game.itemKind[itemType] == 3) {
                    game.sprites.drawFrame(g, game.sprites.rects[16], 46, 54);
                }
                listDirty = false;
                game.sprites.drawFrame(g, game.sprites.rects[5], 0, 1);
                game.sprites.drawFrame(g, game.sprites.rects[6], game.getScreenWidth() - 5 - 8 - 16, 1);
            }
        }
    }

    /**
     * Each confirm shows the next page. Pages are stringTable[0x4B + endingPage], so entries 75 to
     * 79, and the fifth confirm returns to the main menu.
     */
    private void updateMissionEnd() {
        // Input 512, 1024 or 16 shows the next page; after the fifth page it returns to the main
        // menu.
        if (game.isKeyPressed(512) || game.isKeyPressed(1024) || game.isKeyPressed(16)) {
            endingPage++;
            if (endingPage >= 5) {
                SpriteSheet.stopSound();
                setScreen(1, true);
                return;
            }

            listDirty = true;
        }

        // The first page is built after paintFrame's first pass sets listDirty; each later page
        // replaces the previous toast.
        if (listDirty) {
            clearToasts();

            addToast(game.stringTable[0x4B + endingPage], 6, 156, 1, 0x000000, -1);
            needsRedraw = true;
        }
    }

    private void paintFrame(Graphics g) {
        // First paint after entry draws the black bottom band and side borders and picture
        // rects[32], then sets listDirty so the first page is built.
        if (layoutDirty) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 150, clipWidth, 58);
            g.fillRect(0, 0, 16, 150);
            g.fillRect(192, 0, 208, 150);
            game.sprites.drawFrame(g, game.sprites.rects[32], 16, 0);
            listDirty = true;
            layoutDirty = false;
            return;
        }
        // Later repaints clear the band and borders again and draw rects[8] near the bottom-left
        // corner.
        if (listDirty) {

            g.setColor(0x000000);
            g.fillRect(0, 150, clipWidth, 58);
            g.fillRect(0, 0, 16, 150);
            g.fillRect(192, 0, 208, 150);
            game.sprites.drawFrame(g, game.sprites.rects[8], 2, clipHeight - 6);
            listDirty = false;
        }
    }

    private void updateCommandCenter() {
        // For the first 600 ticks (20 * 30) only the opening animation runs and no keys are read.
        if (elapsedTicks < (20) * 30) {
            needsRedraw = true;
            return;
        }
        // The welcome help is shown once per new game; returning here skips input for that frame.
        if (tutorialPending && !helpShown && elapsedTicks > 20 * 30) {
            helpText = "This is the command\ncenter.  This is the\nstarting point of each\nand every mission.\nTo display in-game help\nat any time please\npress 0.";
            helpShown = true;
            return;
        }

        // Input 4096 gives help for the highlighted entry. The four entries form a 2x2 grid: 0
        // top-left, 1 bottom-left, 2 top-right, 3 bottom-right.
        if (game.isKeyPressed(4096)) {
            switch (commandCursor) {
                case 0:
                    helpText = "Laboratory\nFrom here you are able\nto upgrade the abilities\nof your assets. Each\nability is explained\nfurther when it is\nhighlighted.";
                    break;

                case 1:
                    helpText = "Armory\nVisit the armory to\nequip your assets with\nnew items and weapons.\nmore equipment will\nbecome available in\nlater missions.";
                    break;
                case 2:
                    helpText = "Briefing\nChoose this option\nif you want to review\nyour mission objectives.\nPress the left soft\nkey during the brief\nto immediately go back.";
                    break;
                case 3:
                    helpText = "Start Op\nonce you are ready\nSelect this option to\nbring your operatives\nto the dropoff point\nand begin the mission.\nGood luck.";
                    break;
            }
        } else if (game.isKeyPressed(128)) {
            // Input 128 and 2 step through the entries in order 0 to 3 with wrap-around.
            if (++commandCursor == 4) {
                commandCursor = 0;
            }
            listDirty = true;
        } else if (game.isKeyPressed(8)) {
            // Input 8 and 32 move by 2, which switches column in the same row: from 1, input 32
            // gives 3, and from 0, input 8 gives 2.
            commandCursor -= 2;
            if (commandCursor < 0) {
                commandCursor += 4;
            }
            listDirty = true;
        } else if (game.isKeyPressed(32)) {
            commandCursor += 2;
            if (commandCursor >= 4) {
                commandCursor -= 4;
            }
            listDirty = true;
        } else if (game.isKeyPressed(2)) {
            if (--commandCursor == -1) {
                commandCursor = 3;
            }
            listDirty = true;
        } else if (game.isKeyPressed(16) || game.isKeyPressed(512)) {

            // Entry 0 opens screen 6, 1 opens 5, 2 replays the briefing on 4, and 3 starts combat
            // on 7, clearing objectiveShown so the objective is shown again.
            switch (commandCursor) {

                case 0:
                    setScreen(6, true);
                    break;

                case 1:
                    setScreen(5, true);
                    break;
                case 2:
                    setScreen(4, true);
                    break;
                case 3:
                    setScreen(7, true);
                    objectiveShown = false;
                    break;

            }
            // The select sound plays for any confirm, even though the entry has already changed
            // screens.
            playSelectSound();

        } else {
            // Input 1024 saves and returns to the main menu.
            if (game.isKeyPressed(1024)) {
                game.saveGame();
                setScreen(1, true);
            }
        }

        // Labels are centered on the quarter points of the screen at 4 px per character; with a
        // width of 208, x0 is 52, so an 8-character label starts at 36.
        if (listDirty) {
            clearToasts();
            StringBuffer stringBuffer = new StringBuffer("Command Center");
            int x = game.getScreenWidth() - stringBuffer.length() * 4 >> 1;
            addToast(stringBuffer.toString(), x, 6, 1, 0x000000, -1);
            stringBuffer.delete(0, stringBuffer.length());
            // The label positions must stay in step with the quadrant boxes paintCommandCenter
            // draws for each cursor value.
            int x0 = game.getScreenWidth() >> 2, y0 = game.getScreenHeight() >> 2;
            int x1 = (game.getScreenWidth() * 3) >> 2, y1 = (game.getScreenHeight() * 3) >> 2;

            stringBuffer.append(game.stringTable[25]);
            x = x0 - (stringBuffer.length() * 4 >> 1);
            addToast(stringBuffer.toString(), x, y0, 1, 0x000000, -1);
            stringBuffer.delete(0, stringBuffer.length());

            stringBuffer.append(game.stringTable[24]);
            x = x0 - (stringBuffer.length() * 4 >> 1);
            addToast(stringBuffer.toString(), x, y1, 1, 0x000000, -1);
            stringBuffer.delete(0, stringBuffer.length());

            stringBuffer.append(game.stringTable[68]);
            x = x1 - (stringBuffer.length() * 4 >> 1);
            addToast(stringBuffer.toString(), x, y0, 1, 0x000000, -1);
            stringBuffer.delete(0, stringBuffer.length());

            stringBuffer.append(game.stringTable[29]);
            x = x1 - (stringBuffer.length() * 4 >> 1);
            addToast(stringBuffer.toString(), x, y1, 1, 0x000000, -1);
            stringBuffer.delete(0, stringBuffer.length());

            // Funds line is centered 20 px below the lower row of labels.
            stringBuffer.append(game.stringTable[51]).append(game.funds);
            x = game.getScreenWidth() - stringBuffer.length() * 4 >> 1;
            addToast(stringBuffer.toString(), x, y1 + 20, 1, 0x000000, -1);

            addToast(game.stringTable[9], 6, game.getScreenHeight() - 4, 1, 0x000000, -1);
            addToast(game.stringTable[5], clipWidth - 20, game.getScreenHeight() - 4, 1, 0x000000, -1);
            needsRedraw = true;
        }

    }

    private void paintCommandCenter(Graphics g) {
        // Resets any translation left by an earlier paint, such as the armory's 16 px shift.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
        int w = game.getScreenWidth(), h = game.getScreenHeight();
        int x = 0, y = 0;
        // First paint after entry fills the top and bottom bands and sets listDirty so the
        // highlight and connector are drawn.
        if (layoutDirty) {
            g.setColor(0x5B5B5B);
            g.setClip(0, 0, w, 10);
            g.fillRect(0, 0, w, 10);
            g.setColor(0x000000);
            g.setClip(0, h - 21, w, 21);
            g.fillRect(0, h - 21, w, 21);
            layoutDirty = false;
            listDirty = true;
        }
        x = -28;
        y = 0;
        int cx = w >> 1, cy = h >> 1;

        // The grid and the central picture are redrawn on every call, before the highlight.
        drawGrid(g, 0, 10, w, h - 21);
        game.sprites.drawFrame(g, game.sprites.rects[29], game.getScreenWidth() >> 1, game.getScreenHeight() >> 1);
        // For the first 500 ticks a panel widens from the selected box's center: t = elapsedTicks
        // / 9 reaches 55 at 500 ticks, a width of 57.
        if (elapsedTicks <= 500) {
            switch (commandCursor) {
                case 0:
                    x = (w >> 2) - 28;
                    y = h >> 2;
                    break;
                case 1:
                    x = (w >> 2) - 28;
                    y = (h * 3) >> 2;
                    break;
                case 2:
                    x = (w * 3 >> 2) - 28;
                    y = h >> 2;
                    break;

                case 3:
                    x = (w * 3 >> 2) - 28;
                    y = (h * 3) >> 2;
                    break;

            }
            // The box's x is 28 px left of its quarter point, so x + 28 is its center.
            int elapsedTime = elapsedTicks / 9;
            drawPanel(g, (x + 28) - (elapsedTime >> 1), y, 2 + elapsedTime, 9);
        } else {
            // After that, the highlight is redrawn only when the cursor changed: two green lines
            // join the selected box to the central picture, and a 56x9 panel frames the box.
            if (listDirty) {
                g.setClip(0, 10, w, h - 21);
                g.setColor(0x23FF01);

                switch (commandCursor) {
                    case 0:
                        x = (w >> 2) - 28;
                        y = h >> 2;

                        g.drawLine(x + 14, (y + 4),
                                x + 14, cy - 28);
                        g.drawLine(x + 14, cy - 28,
                                cx - 25, cy - 28);
                        break;
                    case 1:
                        x = (w >> 2) - 28;
                        y = (h * 3) >> 2;

                        g.drawLine(x + 14, y,
                                x + 14, cy + 28);
                        g.drawLine(x + 14, cy + 28,
                                cx - 25, cy + 28);
                        break;
                    case 2:
                        x = ((w * 3) >> 2) - 28;
                        y = h >> 2;

                        g.drawLine(x + 42, y + 4, x + 42,
                                cy + 2);
                        g.drawLine(x + 42, cy + 2,
                                cx + 25, cy + 2);
                        break;
                    case 3:
                        x = (w * 3 >> 2) - 28;
                        y = (h * 3) >> 2;

                        g.drawLine(x + 42, y,
                                x + 42, cy + 6);
                        g.drawLine(x + 42, cy + 6,
                                cx, cy + 6);
                        break;
                }

                // The panel starts 5 px above the label row, matching the label toasts placed at
                // y0 and y1.
                drawPanel(g, x, y - 5, 56, 9);
                listDirty = false;
            }
        }
    }

    final void removeItem(int index, int type) {
        int i, j;
        // Removes only the first matching item, shifting the later entries left and shrinking the
        // count. The last old slot keeps its value but lies beyond the count, and a missing type
        // leaves the list unchanged.
        for (i = 0; i < game.agentItemCount[index]; i++) {
            if (game.agentItems[index][i] == type) {
                for (j = i; j < game.agentItemCount[index] - 1; j++) {
                    game.agentItems[index][j] = game.agentItems[index][j + 1];
                }
                game.agentItemCount[index]--;
                return;
            }
        }
    }

    /**
     * Build Menu for a specified menu type
     */
    private void buildMenu(int menuType) {
        // Every build puts the cursor back on the first row and requests a toast rebuild, so
        // callers that need the chosen row must read it before calling.
        optionScroll = 0;
        optionRow = 0;
        redrawRequested = true;
        short itemType;
        menuKind = menuType;
        Unit unit;
        unit = game.level.units[game.level.selectedUnit];
        switch (menuType) {
            case 0: // Main Command Menu
                // Main command menu: five rows with their costs shown in brackets, except Move and
                // Fire.
                optionCount = 5;
                optionCosts[0] = 1; // Move
                // The Fire cost of 10 only has to be available to open the fire menu; the shot
                // itself is charged from the fire menu's own cost.
                optionCosts[1] = 10; // Fire
                optionCosts[2] = game.globals[17]; // Items
                // Reload cost depends on the equipped weapon's class, game.globals[5 + 2 * class],
                // and is 0 when no weapon is equipped.
                optionCosts[3] = unit.stats[5] >= 0 ? game.globals[5 + 2 * game.weaponClass[unit.stats[5]]] : 0; // Reload
                optionCosts[4] = game.globals[4]; // Equip
                optionLabels[0] = game.stringTable[30];
                optionLabels[1] = game.stringTable[35];
                optionLabels[2] = new StringBuffer().append(game.stringTable[36]).append('(').append(optionCosts[2]).append(')').toString();
                optionLabels[3] = new StringBuffer().append(game.stringTable[39]).append('(').append(optionCosts[3]).append(')').toString();
                optionLabels[4] = new StringBuffer().append(game.stringTable[64]).append('(').append(optionCosts[4]).append(')').toString();
                break;

            case 1: // Action Sub Menu
                // Move modes take their costs from unit.getMoveCost, called with 10 for the first
                // two rows and 4 for the third; the fourth row is Back with cost 0.
                optionCount = 4;
                optionCosts[0] = unit.getMoveCost(10);
                optionCosts[1] = unit.getMoveCost(10);
                optionCosts[2] = unit.getMoveCost(4);
                optionCosts[3] = 0;
                optionLabels[0] = new StringBuffer().append(game.stringTable[31]).append('(').append(optionCosts[0]).append(')').toString();
                optionLabels[1] = new StringBuffer().append(game.stringTable[33]).append('(').append(optionCosts[1]).append(')').toString();
                optionLabels[2] = new StringBuffer().append(game.stringTable[34]).append('(').append(optionCosts[2]).append(')').toString();
                optionLabels[3] = game.stringTable[42];
                break;

            case 2: // Fire Sub Menu
                // Fire modes take their costs from unit.getFireCost; a cost of 0 marks an
                // unavailable mode, which is drawn greyed and refused.
                optionCount = 4;
                optionCosts[0] = unit.getFireCost(0);
                optionCosts[1] = unit.getFireCost(1);
                optionCosts[2] = unit.getFireCost(2);
                optionCosts[3] = 0;
                optionLabels[0] = new StringBuffer().append(game.stringTable[46]).append('(').append(optionCosts[0]).append(')').toString();
                optionLabels[1] = new StringBuffer().append(game.stringTable[45]).append('(').append(optionCosts[1]).append(')').toString();
                optionLabels[2] = new StringBuffer().append(game.stringTable[44]).append('(').append(optionCosts[2]).append(')').toString();
                optionLabels[3] = game.stringTable[42];
                break;

            case 3: // Use Items Sub Menu
                //Building item list for menu
                itemOptionCount = 0;
                // Lists only items whose game.itemKind is 1 or 3, in the order they are held, each
                // costing game.globals[17]; Back is added after them.
                int unitIndex = game.level.selectedUnit;
                for (int i = 0; i < game.agentItemCount[unitIndex]; i++) {
                    itemType = game.agentItems[unitIndex][i];
                    // Only items whose game.itemKind type is 1 or 3 are listed; the row after them
                    // is Back.
                    if (game.itemKind[itemType] == 1 || game.itemKind[itemType] == 3) {
                        optionCosts[itemOptionCount] = game.globals[17];
                        optionLabels[itemOptionCount] = game.itemNames[itemType];
                        itemOptionTypes[itemOptionCount] = itemType;
                        // Labels are cut at the first newline, but only when it is past the first
                        // character.
                        int p = optionLabels[itemOptionCount].indexOf('\n');
                        if (p > 0) {
                            optionLabels[itemOptionCount] = new String(optionLabels[itemOptionCount].substring(0, p));
                        }
                        itemOptionCount++;
                    }
                }
                optionLabels[itemOptionCount] = game.stringTable[42];
                optionCosts[itemOptionCount] = 0;
                optionCount = itemOptionCount + 1;
                break;

            case 4: // Weapon Equip Sub Menu
                // The row count equals the number of weapons; each weapon that is not equipped is
                // written into the next free row, and the last row is then overwritten with Back.
                optionCount = (unit.weapons != null) ? unit.weapons.length : 0;

                int loopCounter = 0;
                // Prints the row count to standard output.
                System.out.println(optionCount);
                // Set up optionLabels for the weapons menu.
                for (int i = 0; i < optionCount; i++) {
                    // if the weapon is not currently equipped
                    if (unit.stats[5] != (game.level.units[game.level.selectedUnit].weapons[i] & 0xff)) {
                        // Example: weapon ids 3 and 7 with 3 equipped give two rows, the name of 7
                        // and Back.
                        optionLabels[loopCounter] = game.itemNames[game.level.units[game.level.selectedUnit].weapons[i] & 0xff];
                        // keep only the first line of the label
                        int w = optionLabels[loopCounter].indexOf('\n');
                        if (w > 0) {
                            optionLabels[loopCounter] = new String(
                                    optionLabels[loopCounter].substring(0, w));
                        }
                        optionCosts[loopCounter] = game.globals[4];
                        loopCounter++;
                    }
                }
                optionLabels[optionCount - 1] = game.stringTable[42];
                optionCosts[optionCount - 1] = 0;
                break;

            case 5: // Call Commands
                // Call menu: three rows, all with cost 0, so the AP check never refuses them.
                optionCount = 3;
                optionCosts[0] = 0;
                optionCosts[1] = 0;
                optionCosts[2] = 0;
                optionLabels[0] = game.stringTable[40];
                optionLabels[1] = game.stringTable[41];
                optionLabels[2] = game.stringTable[43];
                break;
        }
    }

    /**
     * Executes the highlighted menu option
     */
    private void confirmCommand() {
        // Acts on row optionScroll + optionRow of menu menuKind; every branch that finishes
        // without an early return ends by setting redrawRequested.
        Unit unit;
        unit = game.level.units[game.level.selectedUnit];

        // Every menu row is checked against unit.stats[10] first, so an unaffordable row gives
        // "Not enough AP" before any other message.
        if (unit.stats[10] < optionCosts[optionScroll + optionRow]) {
            popupText = "Not enough AP";
            popupTimer = 1000;
            playErrorSound();
            return;
        }
        // Fire modes with cost 0 are refused with only the error sound.
        if (menuKind == 2) {
            if ((optionScroll + optionRow < 3) && (optionCosts[optionScroll + optionRow] == 0)) {
                playErrorSound();
                return;
            }
        }
        switch (menuKind) {
            case 0: // Main Menu
                // Move replaces the main menu with the move-mode menu; the menu stays open.
                if ((optionScroll + optionRow) == 0) // Move
                {
                    buildMenu(1);
                } else if ((optionScroll + optionRow) == 1) // Fire
                {
                    // Fire needs an equipped weapon and a true result from the unit's a() call,
                    // which otherwise gives stringTable[72].
                    if (unit.stats[5] < 0) {
                        // no weapon equipped
                        popupText = "No weapon equipped";
                        popupTimer = 1000;
                        playErrorSound();
                        return;
                    }
                    // Checked before the target search, so the message for this case takes
                    // precedence over "no one in range".
                    if (false == game.level.units[game.level.selectedUnit].a()) {
                        // not enough ammo
                        playErrorSound();
                        popupText = game.stringTable[72];
                        popupTimer = 1000;
                        return;
                    }
                    // The current target is kept when it can be targeted; otherwise the loop tries
                    // up to game.level.enemyCount indices with wrap-around.
                    if (-1 == targetIndex) {
                        targetIndex = 0;
                    }
                    // Tries targets in order, wrapping at game.level.enemyCount, and gives up after
                    // game.level.enemyCount attempts.
                    int attemptsToFindTarget = 0;
                    // Example with 3 enemies and targetIndex 1 where none can be targeted: indices
                    // 1, 2 and 0 are tried in the loop, and the fourth pass gives stringTable[74].
                    if (!unit.canTarget(targetIndex)) {

                        do {
                            // return to beginning of the list if necessary
                            if (targetIndex >= game.level.enemyCount) {
                                targetIndex = 0;
                            }

                            // reached the end of the list with no target in range.
                            if (attemptsToFindTarget >= game.level.enemyCount) {
                                // no one in range
                                popupText = game.stringTable[74];
                                popupTimer = 1000;
                                playErrorSound();
                                return;
                            }

                            // increase counter to track how many targets
                            // we've checked
                            attemptsToFindTarget++;
                        } while (!unit.canTarget(targetIndex++));

                    }

                    game.level.selectTarget();
                    buildMenu(2); // Fire Menu
                } else if ((optionScroll + optionRow) == 2) // Items Sub Menu
                {
                    // Counts usable items the same way buildMenu(3) lists them, so an empty
                    // submenu is refused with "No items".
                    int unitIndex = game.level.selectedUnit;
                    // Checking to see if unit doesn't have any items
                    itemOptionCount = 0;
                    for (int i = 0; i < game.agentItemCount[unitIndex]; i++) {
                        int itemType = game.agentItems[unitIndex][i];
                        if (game.itemKind[itemType] == 1 || game.itemKind[itemType] == 3) {
                            itemOptionCount++;
                        }
                    }

                    // With no usable items the menu is not changed.
                    if (itemOptionCount <= 0) {
                        popupText = "No items";
                        popupTimer = 1000;
                        playErrorSound();
                        return;
                    }
                    buildMenu(3); // Use Item Menu
                } else if ((optionScroll + optionRow) == 3) // Reload
                {
                    if (unit.stats[5] < 0) {
                        popupText = "No weapon to reload";
                        popupTimer = 1000;
                        playErrorSound();
                        return;
                    }
                    // stats[11] indexes unit.weapons for the equipped weapon, while stats[5] holds
                    // its item id.
                    short currentEquipedWeapon = unit.stats[11];
                    int ammoLeft;

                    // Weapon word layout as read here: low byte item id, bits 8–15 a count refilled
                    // to game.magazineSize[id], bits 16–23 a count that each reload spends one of,
                    // bits 24–31 the AP the reload costs. Example: 0x14030207 with
                    // game.magazineSize[7] 6 becomes 0x14020607 and costs 0x14 = 20 AP.
                    if ((ammoLeft = (unit.weapons[currentEquipedWeapon] & 0xff0000) >> 16)
                            > 0) {
                        // Reload needs a count above 0 in bits 16 to 23 and a count in bits 8 to
                        // 15 below game.magazineSize for the weapon's id.
                        if (((unit.weapons[currentEquipedWeapon] & 0xff00) >> 8) < game.magazineSize[unit.weapons[currentEquipedWeapon] & 0xff]) {
                            final short reloadTime;
                            // Charges the top byte of the weapon word; if that would leave fewer
                            // than 0 AP, the reload is refused with stringTable[73].
                            if ((reloadTime = (short) (unit.stats[10] - ((unit.weapons[currentEquipedWeapon] & 0xFF000000) >> 24))) >= 0) {
                                unit.stats[10] = reloadTime;
                                // Both field updates keep the other bytes by masking: the first
                                // spends one from bits 16 to 23, and the second sets bits 8 to 15
                                // to the magazine size.
                                unit.weapons[currentEquipedWeapon] = (0xFF00FFFF & unit.weapons[currentEquipedWeapon])
                                        | (ammoLeft - 1) << 16;
                                unit.weapons[currentEquipedWeapon] = (0xFFFF00FF & unit.weapons[currentEquipedWeapon])
                                        | (game.magazineSize[unit.weapons[currentEquipedWeapon] & 0xff]) << 8;
                                actionMenuOpen = false;
                                game.level.refresh = true;
                            } else {
                                popupText = game.stringTable[73];
                                popupTimer = 1000;
                                playErrorSound();
                                return;
                            }

                        } else {
                            // reload not necessary
                            popupText = "Ammo already full";
                            popupTimer = 1000;
                            playErrorSound();
                        }

                    } else {
                        // no ammo left
                        popupText = game.stringTable[72];
                        popupTimer = 1000;
                        playErrorSound();
                    }
                } else if ((optionScroll + optionRow) == 4) // Equip
                {
                    // Equip opens the weapon list only when the unit carries at least two weapons.
                    if (unit.weapons != null) {
                        if (unit.weapons.length > 1) {
                            buildMenu(4); // Equip Weapon Menu

                        } else {
                            // only one weapon
                            popupText = "No other weapon";
                            popupTimer = 1000;
                            playErrorSound();
                        }
                    } else {
                        // no weapons
                        popupText = "No other weapon";
                        popupTimer = 1000;
                        playErrorSound();
                    }
                }
                break;

            case 1: // Action Sub Menu
                {
                    // Walk, Strafe and Turn set pendingAction and close the menus; Back leaves the
                    // menu open. Both then rebuild the main menu.
                    boolean moveChosen = true;
                    if ((optionScroll + optionRow) == 0) // Walk
                    {
                        pendingAction = 1;
                    } else if ((optionScroll + optionRow) == 1) // Strafe
                    {
                        pendingAction = 2;
                    } else if ((optionScroll + optionRow) == 2) // Turn
                    {
                        pendingAction = 3;
                    } else {
                        moveChosen = false;
                    }

                    if (moveChosen) {
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        game.level.refresh = true;
                        redrawRequested = true;
                    }
                    // Rebuilds the main menu whatever row was chosen.
                    buildMenu(0);
                    break;
                }
            case 2: // Fire Sub Menu
                {
                    if ((optionScroll + optionRow) == 0) // Burst
                    {
                        // Subtracting AP
                        unit.stats[10] -= optionCosts[optionScroll + optionRow];

                        // Reset state to allow further commands
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        game.level.refresh = true;

                        // Begins the execution of the command
                        pendingAction = 4;
                        unit.fire(0);
                        game.level.targeting = false;
                    } else if ((optionScroll + optionRow) == 1) // Snap
                    {
                        unit.stats[10] -= optionCosts[optionScroll + optionRow];
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        game.level.refresh = true;
                        pendingAction = 4;

                        unit.fire(1);
                        game.level.targeting = false;
                    } else if ((optionScroll + optionRow) == 2) // Aimed Shot
                    {
                        unit.stats[10] -= optionCosts[optionScroll + optionRow];
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        game.level.refresh = true;
                        pendingAction = 4;

                        unit.fire(2);
                        game.level.targeting = false;
                    } else if ((optionScroll + optionRow) == 3) // Back
                    {
                        // Back from the fire menu returns to the command menu and calls
                        // game.level.resetCamera(true).
                        buildMenu(0); // Command Menu
                        game.level.resetCamera(true);
                    }
                    break;
                }
            case 3: // Use Items Sub Menu
                {
                    // Back
                    if ((optionScroll + optionRow) == optionCount - 1) {
                        // Back is always the last row, after the listed items.
                        buildMenu(0);
                        break;
                    }

                    // determine the type of item selected
                    int itemType = itemOptionTypes[optionScroll + optionRow];

                    // grenade
                    if (game.itemKind[itemType] == 1) {
                        // These two values of state block grenade use.
                        if (game.level.units[game.level.selectedUnit].state == 6 || game.level.units[game.level.selectedUnit].state == 5) {
                            return;
                        }
                        // Packs posX / tileWidth into the high byte and posY / tileHeight into the
                        // low byte.
                        unit.stats[7] = (short) ((unit.posX / game.level.tileWidth << 8) | (unit.posY / game.level.tileHeight));
                        pendingAction = 5;
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        game.level.refresh = true;
                    } else if (game.itemKind[itemType] == 3) {
                        // heal module
                        unit.stats[10] -= game.globals[17];
                        // Adds the item's game.itemMinValue to stats[9], capped at stats[4]: 30
                        // plus 25 with a cap of 50 gives 50. The item is then removed.
                        unit.stats[9] += game.itemMinValue[itemType];
                        if (unit.stats[9] > unit.stats[4]) {
                            unit.stats[9] = unit.stats[4];
                        }

                        // consume module
                        removeItem(game.level.selectedUnit, itemType);

                        // return to Main menu
                        playSelectSound();
                        buildMenu(0);
                    }

                    break;
                }
            case 4:                 // Weapon Equip Sub Menu
                {
                    // Cancelled: return to the Main Menu
                    if ((optionScroll + optionRow) == optionCount - 1) {
                        buildMenu(0);
                        break;
                    }

                    // buildMenu resets the cursor, so keep the chosen row
                    int selected = optionScroll + optionRow;
                    // Rebuilding the main menu here closes the weapon list before the swap below.
                    buildMenu(0);

                    // Weapons are assumed to be listed in ascending id order,
                    // with the equipped one left out of the menu
                    if ((short) (unit.weapons[selected] & 0xff) < unit.stats[5]) {
                        // Menu rows skip the equipped weapon, so a row at or past its position
                        // maps to the next array index. With ids 2, 5 and 9 and 5 equipped, row 0
                        // equips 2 at index 0, and row 1 equips 9 at index 2.
                        unit.stats[5] = (short) (unit.weapons[selected] & 0xff);
                        unit.stats[11] = (short) (selected);
                    } else {
                        unit.stats[5] = (short) (unit.weapons[selected + 1] & 0xff);
                        unit.stats[11] = (short) (selected + 1);
                    }

                    // The equip cost game.globals[4] is taken after the swap; the AP check at the
                    // top already ensured it was available.
                    unit.stats[10] -= game.globals[4];
                    redrawRequested = true;
                    break;
                }
            case 5: // Call Command Menu
                {
                    // Change Agent selects the next asset and closes only the call menu.
                    if ((optionScroll + optionRow) == 0) // Change Agent
                    {
                        switchAgent(true);
                        turnMenuOpen = false;
                        redrawRequested = true;
                    } else if ((optionScroll + optionRow) == 1) // End Turn
                    {
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        game.level.endTurn();
                        game.level.refresh = true;
                    } else if ((optionScroll + optionRow) == 2) // AbortOp
                    {
                        // Abort does not leave at once; it shows a prompt in objectiveText, and
                        // update handles the answer when that text is dismissed.
                        abortPrompted = true;
                        objectiveText = "   - Aborting operation -\n    right softkey to quit\n  any other key to cancel";
                    }
                    break;
                }
            default:
        }
        // The HUD toasts are rebuilt after any confirmed command.
        redrawRequested = true;
    }

    /**
     * Per-frame combat logic: shows the mission objective once, reads menu keys while
     * game.level.phase is 0, switches agents, then rebuilds the HUD toasts and handles the win and
     * loss delays.
     */
    private void updateCombat() {
        if (!objectiveShown) {
            objectiveShown = true;
            // Objective types 1 to 3 each have their own text; any other value leaves
            // objectiveText unset.
            switch (game.level.objectiveType) {
                case 1:
                    objectiveText = "     -- Objective --\n\n  Eliminate all enemies";
                    break;
                case 2:
                    objectiveText = "     -- Objective --\n\n  Retrieve mission item";
                    break;
                case 3:
                    objectiveText = "     -- Objective --\n\nAssassinate all targets";
                    break;
            }
        }

        Unit unit;
        if (layoutDirty) {
            game.level.acceptingInput = true;
            buildMenu(0);
            layoutDirty = false;
            redrawRequested = true;

        }
        // Menu navigation and commands are taken only while game.level.phase is 0.
        if (game.level.phase == 0) {
            // Up moves within the three visible rows and scrolls at the top. From the very top it
            // wraps to the last row: with 5 rows that is scroll 2 and row 2, and with 2 rows
            // scroll 0 and row 1.
            if (game.isKeyPressed(2)) {
                optionRow--;
                if (optionRow < 0) {
                    optionRow = 0;
                    if (optionScroll > 0) {
                        optionScroll--;
                    } else {
                        optionScroll = optionCount - 3;
                        optionRow = 2;

                        if (optionScroll < 0) {
                            optionScroll = 0;
                            optionRow = optionCount - 1;
                        }
                    }
                }

            } else if (game.isKeyPressed(128)) {
                // Down past row 2 scrolls by one; past the last row it returns to the top.
                if (++optionRow > 2) {
                    optionRow--;
                    optionScroll++;
                }
                if (optionScroll + optionRow >= optionCount) {
                    optionRow = 0;
                    optionScroll = 0;
                }

            } else if (game.isKeyPressed(512)) {
                // Input 512 handles the left soft key side: it confirms an open command menu,
                // closes an open call menu, or opens the command menu, and only while the selected
                // unit's state is 0.
                if (game.level.phase != 0) {
                    return;
                }
                unit = game.level.units[game.level.selectedUnit];
                if (pausedFlag) {
                    pausedFlag = !pausedFlag;
                    return;
                }
                if (unit.state == 0) {
                    if (actionMenuOpen) {
                        confirmCommand();
                    } else if (turnMenuOpen) { // Cancel Call Command Menu
                        menuKind = 6;//Cancelled
                        turnMenuOpen = false;
                    } else if (!turnMenuOpen) {
                        buildMenu(0); // Command Menu
                        actionMenuOpen = true;
                    }
                    game.level.refresh = true;
                    redrawRequested = true;

                }
            } else if (game.isKeyPressed(1024)) {
                if (game.level.phase != 0) {
                    return;
                }
                unit = game.level.units[game.level.selectedUnit];
                // Input 1024 mirrors input 512: it confirms the call menu, opens it, or closes the
                // command menu and resets the camera.
                if (unit.state == 0) {
                    if (turnMenuOpen) {
                        confirmCommand();
                    } else if (!actionMenuOpen) {
                        buildMenu(5);
                        turnMenuOpen = true;
                    } else { // Cancel Command Menu
                        menuKind = 6;//Cancelled
                        actionMenuOpen = !actionMenuOpen;
                        game.level.resetCamera(true);
                    }
                    game.level.refresh = true;
                    redrawRequested = true;
                }
            } else if (game.isKeyPressed(16)) {
                unit = game.level.units[game.level.selectedUnit];
                if (pausedFlag) {
                    pausedFlag = !pausedFlag;
                    return;
                }
                // With no menu open, input 16 goes straight to the fire menu after the same
                // weapon, a() and target checks as the Fire entry; with a menu open it confirms
                // the highlighted row.
                if ((!actionMenuOpen) && (!turnMenuOpen)) {
                    if (unit.state == 0) {
                        // Fire shortcut
                        if (unit.stats[5] < 0) {
                            // no weapon equipped
                            popupText = "No weapon equipped";
                            popupTimer = 1000;
                            playErrorSound();
                            return;
                        }
                        if (false == game.level.units[game.level.selectedUnit].a()) {
                            // not enough ammo
                            playErrorSound();
                            popupText = game.stringTable[72];
                            popupTimer = 1000;
                            return;
                        }
                        if (-1 == targetIndex) {
                            targetIndex = 0;
                        }
                        // Same bounded search as in confirmCommand: at most game.level.enemyCount
                        // indices are tried inside the loop before the stringTable[74] message is
                        // shown.
                        int attemptsToFindTarget = 0;
                        if (!unit.canTarget(targetIndex)) {
                            do {
                                // return to beginning of the list if necessary
                                if (targetIndex >= game.level.enemyCount) {
                                    targetIndex = 0;
                                }
                                if (attemptsToFindTarget >= game.level.enemyCount) {
                                    // no one in range
                                    popupText = game.stringTable[74];
                                    popupTimer = 1000;
                                    playErrorSound();
                                    return;
                                }
                                // increase counter to track how many targets we've checked
                                attemptsToFindTarget++;
                            } while (!unit.canTarget(targetIndex++));
                        }
                        game.level.selectTarget();
                        buildMenu(2); // Fire Menu
                        actionMenuOpen = true;
                        return;
                    }
                } else {
                    confirmCommand();


                }
            } else if (game.isKeyPressed(8)) {
                // Input 8 and 32 change the target only while the fire menu is open.
                if (menuKind == 2) {
                    if (actionMenuOpen) {
                        cycleTarget(false, game.level.units[game.level.selectedUnit]);
                    }
                }
            } else if (game.isKeyPressed(32)) {
                if (menuKind == 2) {
                    if (actionMenuOpen) {
                        cycleTarget(true, game.level.units[game.level.selectedUnit]);
                    }
                }
            } else if (game.isKeyPressed(4096)) {
                // Input 4096 shows help for the highlighted row. Some rows use objectiveText, the
                // smaller panel, and the others use helpText.
                switch (menuKind) {
                    case 0:
                        if (actionMenuOpen) {
                            switch (optionScroll + optionRow) {
                                case 0: // Move
                                    objectiveText = "Move\nChoose this option to\nchange your move mode.";
                                    break;
                                case 1: // Fire
                                    helpText = "Fire\nAttack enemy in range.\nAfter selecting fire\npress left and right to\nchange targets.\n\nHotkey - 5 or action.";

                                    break;
                                case 2: // Items
                                    objectiveText = "Items (50 AP)\nUse a grenade or\na repair module.";
                                    break;
                                case 3: // Reload
                                    objectiveText = new StringBuffer().append("Reload (").append(optionCosts[3]).append(" AP)\nReload your current\nfirearm.").toString();
                                    break;
                                case 4: // Weapon
                                    objectiveText = "Weapon (50 AP)\nEquip a different\nfirearm.";
                                    break;
                            }
                        } else {
                            helpText = "To move your character\nuse the numpad or the\ndirection buttons.\nPress the soft keys to\nbring up the menus.\nFor more info on a,\ncommand just press 0.";
                        }
                        break;
                    case 1: // Action Sub Menu
                        switch (optionScroll + optionRow) {
                            case 0: // Walk
                                helpText = "Walk\nThe asset will turn\nwhile moving. 10 AP is\nspent during each move\nwith an additional 4 AP\nwhen turning. diagonal\nmoves cost 14 AP.";
                                break;
                            case 1: // Strafe
                                helpText = "Strafe\nStrafing will make\nthe asset move without\nconsuming AP to turn.\nMoving will cost less\nAP but you may not see\nall enemies in the area.";
                                break;
                            case 2: // Turn
                                helpText = "Turn\nButton presses will \nmake the asset face\nin the desired direction\nwithout walking.  This\nis useful for scouting\nareas near the asset.";
                                break;
                        }
                        break;
                    case 2: // Fire Sub Menu
                        switch (optionScroll + optionRow) {
                            case 0: // Burst
                                helpText = new StringBuffer().append("Burst (").append(optionCosts[0]).append(" AP)\nMultiple low accuracy\nshots.  The number of\nactual shots fired is\ndependent on the\nequipped weapon. Watch\nyour ammo.").toString();
                                break;
                            case 1: // Snap
                                helpText = new StringBuffer().append("Snap (").append(optionCosts[1]).append(" AP)\nA standard single shot.\nHas lower accuracy\nthan an aimed shot but\nconsumes less AP. Has\nhigher accuracy than a\nburst shot.").toString();
                                break;
                            case 2: // Aimed
                                helpText = new StringBuffer().append("Aimed (").append(optionCosts[2]).append(" AP)\nA high accuracy single\nshot.  This attack will\nsignificantly consume\nmore AP than the other\nmodes but will have a\nhigh probability to hit.").toString();
                                break;
                        }
                        break;
                    case 5: // Call Command Menu
                        if (turnMenuOpen) {
                            switch (optionScroll + optionRow) {
                                case 0: // Change Agent
                                    objectiveText = "Next Agent\nControl the next asset.\nHotkey - star or pound.";
                                    break;
                                case 1: // End Turn
                                    objectiveText = "End Turn\nChoosing this option\nends the current turn.";
                                    break;
                                case 2: // Abort Op
                                    objectiveText = "Abort Op\nQuit the game and\ngo back to main menu.";
                                    break;
                            }
                        }
                        break;
                    default:
                }
            }
        }
        // While game.level.busy is set, input 8192 and 2048 and the HUD rebuild are skipped.
        if (game.level.busy) {
            // The agent switch keys and the HUD rebuild below wait until the level clears its busy
            // flag.
            return;
        }
        // Input 8192 and 2048 select the next and previous agent, only with no menu open, no
        // grenade placement pending, and the unit ready in state 0.
        if (game.isKeyPressed(8192)) {
            if ((game.level.phase == 0) && (!actionMenuOpen) && (!turnMenuOpen)) {
                if (pendingAction != 5) {
                    unit = game.level.units[game.level.selectedUnit];
                    if (unit.state == 0) // ready
                    {
                        switchAgent(true);

                        redrawRequested = true;
                        game.level.refresh = true;
                    }
                }
            }
        }
        if (game.isKeyPressed(2048)) {
            if ((game.level.phase == 0) && (!actionMenuOpen) && (!turnMenuOpen)) {
                if (pendingAction != 5) {
                    unit = game.level.units[game.level.selectedUnit];
                    if (unit.state == 0) // ready
                    {
                        switchAgent(false);

                        redrawRequested = true;
                        game.level.refresh = true;
                    }
                }
            }
            redrawRequested = true;
        }
        if (actionMenuOpen || turnMenuOpen) {
            redrawRequested = true;
        }
        // HUD toasts are rebuilt only when requested and the mission is not lost; while a menu is
        // open, the request is renewed on every frame.
        if (redrawRequested) {
            if (false == missionLost) {
                clearToasts();
                // Menu rows are drawn while actionMenuOpen is set, or turnMenuOpen is set with
                // game.level.phase at 0; otherwise the status line is shown.
                if ((!actionMenuOpen) && (!turnMenuOpen || (0 != game.level.phase))) {
                    // Phase 3 closes both menus and shows "Enemy Interrupt"; phase 1 with no
                    // pending action shows the turn counter; a pending grenade shows the confirm
                    // hint.
                    if (game.level.phase == 3) {
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        StringBuffer stringBuffer = new StringBuffer("Enemy Interrupt");
                        int x = game.getScreenWidth() - stringBuffer.length() * 4 >> 1;
                        addToast(stringBuffer.toString(), x, 27, 1, 0x000000, -1);
                    } else if ((pendingAction == 0) && (game.level.phase == 1)) {
                        // Status line reads stringTable[66], a tab, then currentTurn/totalTurns.
                        StringBuffer stringBuffer = new StringBuffer(game.stringTable[66]).append("\t").append(currentTurn).append("/").append(totalTurns);
                        int x = game.getScreenWidth() - stringBuffer.length() * 4 >> 1;
                        addToast(stringBuffer.toString(), x, 27, 1, 0x000000, -1);
                    } else if (pendingAction == 5) {
                        // Centered at x 104 at 4 px per character: 23 characters start at 104 - 46
                        // = 58.
                        String hint = "Press 5 or Left Softkey";
                        addToast(hint, 104 - (4 * hint.length() >> 1), 26, 1, 0x000000, -1);
                    }
                } else {
                    unit = game.level.units[game.level.selectedUnit];
                    int x = 0, y = 0;

                    // Command menu rows start at x 8 and call menu rows at x 152.
                    if (actionMenuOpen) {
                        x = 8;
                    } else if (turnMenuOpen) {
                        x += 152;
                    }

                    // Three visible rows at y 20, 27 and 34. A row is drawn in mode 2 when it
                    // cannot be used now and in mode 1 otherwise.
                    for (int j = 0; j < 3; j++) {
                        y = (20 + 7 * j);

                        if (optionScroll + j < optionCount) {

                            // Items row: greyed when the unit has no item of kind 1 or 3,
                            // otherwise greyed only when its cost exceeds the unit's AP.
                            if ((menuKind == 0) && (optionScroll + j == 2)) { // Check for items
                                int count = 0;
                                int unitIndex = game.level.selectedUnit;
                                for (int i = 0; i < game.agentItemCount[unitIndex]; i++) {
                                    int itemType = game.agentItems[unitIndex][i];
                                    if (game.itemKind[itemType] == 1 || game.itemKind[itemType] == 3) {
                                        count++;
                                    }
                                }
                                if (count <= 0) {
                                    addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);
                                } else {
                                    addToast(optionLabels[optionScroll + j], x, y, optionCosts[optionScroll + j] <= unit.stats[10] ? 1 : 2, 0x000000, -1);
                                }
                            } else if ((menuKind == 0) && (optionScroll + j == 4)) { // check for a second weapon
                                // Equip row needs at least two weapons.
                                if (unit.weapons != null && unit.weapons.length >= 2) {
                                    addToast(optionLabels[optionScroll + j], x, y, optionCosts[optionScroll + j] <= unit.stats[10] ? 1 : 2, 0x000000, -1);

                                } else {
                                    addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);

                                }
                            } else if (menuKind == 2 && optionScroll + j < 3) {
                                // In the fire menu a mode with cost 0 is always greyed.
                                if (optionCosts[optionScroll + j] != 0) {
                                    addToast(optionLabels[optionScroll + j], x, y, optionCosts[optionScroll + j] <= unit.stats[10] ? 1 : 2, 0x000000, -1);
                                } else {
                                    addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);
                                }
                            } else if ((menuKind == 0) && (optionScroll + j == 1)) { // check whether the weapon can fire
                                // Fire row: greyed without a weapon or when no enemy can be
                                // targeted, using the same bounded search from index 0.
                                if (unit.stats[5] < 0) {
                                    addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);
                                    continue;
                                }
                                int i = 0;
                                // check if a target in range
                                boolean foundTarget = true;
                                int attemptsToFindTarget = 0;
                                if (!unit.canTarget(i)) {
                                    do {
                                        // return to beginning of the list if necessary
                                        if (i >= game.level.enemyCount) {
                                            i = 0;
                                        }
                                        if (attemptsToFindTarget >= game.level.enemyCount) {
                                            // no one in range
                                            foundTarget = false;
                                            break;
                                        }
                                        // increase counter to track how many targets we've
                                        // checked
                                        attemptsToFindTarget++;
                                    } while (!unit.canTarget(i++));
                                }
                                if (foundTarget) {
                                    addToast(optionLabels[optionScroll + j], x, y, optionCosts[optionScroll + j] <= unit.stats[10] ? 1 : 2, 0x000000, -1);
                                } else {
                                    addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);
                                }
                            } else if ((menuKind == 0) && (optionScroll + j == 3)) { // check if weapon has ammo
                                // Reload row mirrors the reload checks: a weapon equipped, bits 16
                                // to 23 above 0 and bits 8 to 15 below the magazine size.
                                short currentEquipedWeapon = unit.stats[11];
                                if (unit.stats[5] >= 0) {
                                    int ammoLeft = (unit.weapons[currentEquipedWeapon] & 0xff0000) >> 16;
                                    if (ammoLeft > 0) {
                                        if (((unit.weapons[currentEquipedWeapon] & 0xff00) >> 8) < game.magazineSize[unit.weapons[currentEquipedWeapon] & 0xff]) {
                                            addToast(optionLabels[optionScroll + j], x, y, optionCosts[optionScroll + j] <= unit.stats[10] ? 1 : 2, 0x000000, -1);
                                        } else {
                                            addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);
                                        }
                                    } else {
                                        addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);
                                    }
                                } else {
                                    addToast(optionLabels[optionScroll + j], x, y, 2, 0x000000, -1);
                                }
                            } else {
                                addToast(optionLabels[optionScroll + j], x, y, optionCosts[optionScroll + j] <= unit.stats[10] ? 1 : 2, 0x000000, -1);
                            }
                        }
                    }
                }
                // In phase 0 or 2 the soft key labels are added: the asset number and
                // stringTable[8] with no menu open, otherwise Select and Cancel on the side
                // matching the open menu's confirm key.
                if ((game.level.phase == 0) || (game.level.phase == 2)) {
                    if ((!actionMenuOpen) && (!turnMenuOpen) && (pendingAction != 5)) {
                        StringBuffer stringBuffer = new StringBuffer(game.stringTable[23]);
                        stringBuffer.append(game.level.selectedUnit + 1);
                        addToast(stringBuffer.toString(), 15, 54, 1, 0x000000, -1);
                        stringBuffer.delete(0, stringBuffer.length());
                        stringBuffer.append(game.stringTable[8]);

                        addToast(stringBuffer.toString(), 180, 54, 1, 0x000000, -1);
                    } else {
                        if ((turnMenuOpen)) {
                            addToast("Cancel", 6, 54, 1, 0x000000, -1);
                            addToast("Select", 182, 54, 1, 0x000000, -1);
                        } else {
                            addToast("Select", 6, 54, 1, 0x000000, -1);
                            addToast("Cancel", 182, 54, 1, 0x000000, -1);
                        }
                    }
                    unit = game.level.units[game.level.selectedUnit];
                    int minAmmo = 0x00;
                    int maxAmmo = 0x00;

                    if (unit.stats[5] >= 0) {
                        // Shows bits 8 to 15 then bits 16 to 23 of the equipped weapon word, the
                        // same fields the reload path refills and spends; both are 0 without a
                        // weapon.
                        minAmmo = (unit.weapons[unit.stats[11]] & 0xff00) >> 8;
                        maxAmmo = (unit.weapons[unit.stats[11]] & 0xff0000) >> 16;
                    }
                    if (pendingAction != 5) {
                    addToast(new StringBuffer().append(minAmmo).append("/").append(maxAmmo).toString(), 104 + 2, 44 + 1, 1, 0x000000, -1);
                    }
                }
                needsRedraw = true;
            }
        }
        // The banner is drawn every frame until 2000 ticks after endMission reset elapsedTicks.
        if (missionWon) {
            needsRedraw = true;
            // Centered at 4 px per character and placed at y -(clipY / 2), which is -75 with the
            // combat clip starting at y 150.
            int x = game.getScreenWidth() - (game.stringTable[21].length() * 4) >> 1;
            addToast(game.stringTable[21], x, -(clipY / 2), 1, 0x000000, -1);

            if (elapsedTicks > 2000) {
                int gotoScreen;
                // game.missionLevel equal to game.levelOffsetCount - 1 is the last mission.
                if (game.missionLevel == (game.levelOffsetCount - 1)) {
                    // no more missions, end game screen
                    gotoScreen = 9;
                } else {
                    // On any mission but the last, the mission level goes up and the reward is
                    // added before saving, so the saved game resumes at the next briefing.
                    game.missionLevel++;
                    game.funds += game.level.reward;
                    game.saveGame();
                    gotoScreen = 4;
                }

                setScreen(gotoScreen, true);
                missionWon = false;
            }
            return;

        } else {
            // A loss goes back to the main menu after the same 2000-tick delay, without saving.
            if (missionLost) {
                needsRedraw = true;
                int x = game.getScreenWidth() - game.stringTable[22].length() * 4 >> 1;
                addToast(game.stringTable[22], x, -(clipY / 2), 1, 0x000000, -1);

                if (elapsedTicks > 2000) {
                    setScreen(1, true);
                    missionLost = false;

                }
            }
        }
    }

    /**
     * Redraws the bottom HUD band every frame. Status icons and AP figures appear only while
     * game.level.phase is 0 or 2 and no grenade target is being picked (pendingAction 5).
     */
    private void paintCombatHud(Graphics g) {
        // With the combat clip at y 150 the band starts at y 172; the darker strip above it starts
        // 8 px higher.
        int y = clipY + 22;
        g.setColor(0x000000);
        g.setClip(clipX, y, 208, 40);
        g.fillRect(clipX, y, 208, 40);
        g.setColor(0x3D3D3D);
        g.setClip(clipX, y - 8, 208, 31);
        g.fillRect(clipX, y - 8, 208, 31);
        g.setClip(0, 160, 208, 15);
        g.setColor(0xFFFFFF);
        g.drawLine(0, 160 + 4, 208, 160 + 4);
        game.sprites.drawFrame(g, game.sprites.rects[19], 16, 58);
        // Status icons, the weapon panel and the health and AP numbers appear only when no grenade
        // target is pending and phase is 0 or 2.
        if (((game.level.phase == 0) || (game.level.phase == 2)) && (pendingAction != 5)) {
            game.sprites.drawFrame(g, game.sprites.rects[31], 87, 40);
            game.sprites.drawFrame(g, game.sprites.rects[31], 90, 40);
            game.sprites.drawFrame(g, game.sprites.rects[31], 93, 40);
            game.sprites.drawFrame(g, game.sprites.rects[20], 12, 26);
            game.sprites.drawFrame(g, game.sprites.rects[21], 186, 22);
            Unit unit = game.level.units[game.level.selectedUnit];

            drawPanel(g, 90, y + 2, 27, 14);
            if (unit.stats[5] >= 0) {
                game.sprites.drawFrame(g, game.sprites.rects[9 + game.weaponClass[unit.stats[5]]], 104,
                        29);
            }
            g.setClip(clipX, y - 8, 208, 31);
            g.setColor(0x00FF00);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The left value, stats[9], is hidden while the command menu covers that side, and the
            // right value, stats[10], while the call menu does.
            if (!actionMenuOpen) {
                g.drawString(String.valueOf(game.level.units[game.level.selectedUnit].stats[9]), 25, y + 15, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (!turnMenuOpen) {
                g.drawString(String.valueOf(game.level.units[game.level.selectedUnit].stats[10]), 177, y + 15, Graphics.RIGHT | Graphics.BOTTOM);
            }

        }
        // Menu panel and cursor: the cursor's y is clipY + 15 + 7 * optionRow, or 165, 172 and 179
        // with the combat clip.
        if (actionMenuOpen || turnMenuOpen) {
            if (actionMenuOpen) {
                drawPanel(g, 0, 162, 64, 28);
                // Cursor
                drawPanel(g, 2, y + optionRow * 7 - 7, 54, 7);

            }else if (turnMenuOpen) {
                drawPanel(g, 144, 162, 64, 28);
                drawPanel(g, 146, y + optionRow * 7 - 7, 54, 7);
            }
            // Scroll Arrow
            if (actionMenuOpen) {
                // Scroll arrows are drawn only for the command menu, above when rows are hidden
                // before the view and below when more than three rows remain.
                if (optionScroll > 0) {
                    game.sprites.drawFrame(g, game.sprites.rects[7], 56, 18);
                }
                if (optionScroll + 3 < optionCount) {
                    game.sprites.drawFrame(g, game.sprites.rects[8], 56, 30);
                }
            }
        }
        // With no menu open, markers rects[8] are drawn at both bottom corners beside the soft key
        // labels.
        if ((!actionMenuOpen) && (!turnMenuOpen) && ((game.level.phase == 0) || (game.level.phase == 2))) {
            if (pendingAction != 5) {
                game.sprites.drawFrame(g, game.sprites.rects[8], 0, 47);
                game.sprites.drawFrame(g, game.sprites.rects[8], 200, 47);
            }
        }
    }

    public final void update() {
        // The frame time is added before any early return, so screen timers keep running while a
        // modal text is shown.
        elapsedTicks += game.getFrameTime();
        if (popupText != null) {
            // The popup expires once popupTimer goes below zero. While it is shown, the screen
            // logic is skipped unless input 32768 dismisses it, in which case processing continues
            // in the same call.
            if ((popupTimer -= game.getFrameTime()) < 0) {
                popupText = null;
                if (game.level != null) {
                    game.level.refresh = true;
                }
                needsRedraw = true;
                // Screens 5 and 6 draw their panels only when their flags are set, so both flags
                // are set to restore what the popup covered.
                if (screen == 5 || screen == 6) {
                    listDirty = true;
                    layoutDirty = true;
                }
            } else {
                // On the combat screen the level is refreshed every frame while the popup is
                // shown.
                if (screen == 7) {
                    game.level.refresh = true;
                    needsRedraw = true;
                }
                // Dismissal also clears game.canvas.lastKeys before the rest of this update runs.
                if (game.isKeyPressed(32768)) {
                    game.canvas.lastKeys = 0;
                    popupText = null;
                    if (screen == 5 || screen == 6) {
                        listDirty = true;
                        layoutDirty = true;
                    }
                } else {
                    return;
                }
            }
        }
        // Help text blocks the screen logic until input 32768, but on the combat screen
        // updateCombat still runs first, so the HUD keeps updating beneath the panel.
        if (helpText != null) {
            if (screen == 7) {
                game.level.refresh = true;
                needsRedraw = true;
                updateCombat();
            }

            if (game.isKeyPressed(32768)) {
                game.canvas.lastKeys = 0;
                helpText = null;
                if (screen == 5 || screen == 6 || screen == 8) {
                    listDirty = true;
                    layoutDirty = true;

                }
            } else {
                return;
            }
        }
        // Objective text is handled last; dismissing it can open the movement help or, after an
        // abort prompt, return to the main menu.
        if (objectiveText != null) {
            if (screen == 7) {
                game.level.refresh = true;
                needsRedraw = true;

            }

            if (game.isKeyPressed(32768)) {
                objectiveText = null;
                if (screen == 5 || screen == 6 || screen == 8) {
                    listDirty = true;
                    layoutDirty = true;
                }
                // The movement help appears once, after the first objective is dismissed in a game
                // that has not seen it.
                if (!tutorialSeen) {
                    helpText = "To move your character\nuse the numpad or the\ndirection buttons.\nPress the soft keys to\nbring up the menus.\nFor more info on a,\ncommand just press 0.";
                    tutorialSeen = true;
                }
                // The abort prompt ends the operation only when input 1024 is also pressed as the
                // text is dismissed; otherwise the prompt is dropped.
                if (abortPrompted) {
                    if (game.isKeyPressed(1024)) {
                        setScreen(1, true);
                        return;
                    }
                    abortPrompted = false;
                }
                // Cleared after the abort check, since that check reads input 1024 in this same
                // call.
                game.canvas.lastKeys = 0;
            } else {
                return;
            }
        }
        // Dispatches to the current screen's update, which reads input and builds the toasts for
        // the next paint.
        switch (screen) {
            case 0:
                updateIntro(); // Intro
                break;
            case 1:
                updateMainMenu(); // Main menu
                break;
            case 2:
                updateHelp(); // Help
                break;
            case 3:
                updateOptions(); // Options
                break;
            case 4:
                updateBriefing(); // Briefing typewriter
                break;
            case 5:
                updateArmory(); // Armory
                break;
            case 6:
                updateLab(); // Lab
                break;
            case 7:
                updateCombat(); // Combat HUD
                break;
            case 8:
                updateCommandCenter(); // Command center
                break;
            case 9:
                updateMissionEnd(); // Ending
                break;
        }
    }

    public final void paint(Graphics g) {
        // Applies a pending screen change before drawing, so a setScreen from update takes effect
        // in this paint.
        enterScreen(g);
        // A visible popup forces a full redraw every frame so its panel is repainted over the
        // screen.
        if (popupText != null) {
            if (screen == 7) {
                game.level.refresh = true;
            }
            needsRedraw = true;
        }
        // The screen's own paint runs only when a full redraw is due; otherwise only changed
        // toasts and the modal panels are drawn.
        if (needsRedraw) {
            game.sprites.setClipRect(clipX, clipY, clipWidth, clipHeight);
            switch (screen) {
                case 0:
                    paintIntro(g);
                    break;
                case 1:
                    paintMainMenu(g);
                    break;
                case 2:
                    paintBlank(g);
                    break;
                case 3:
                    paintOptions(g);
                    break;
                case 4:
                    paintTypewriter(g);
                    break;
                case 5:
                    paintArmory(g);
                    break;
                case 6:
                    paintLab(g);
                    break;
                case 7:
                    paintCombatHud(g);
                    break;
                case 8:
                    paintCommandCenter(g);
                    break;
                case 9:
                    paintFrame(g);
                    break;
                default:
            }
        }
        paintOverlay(g);
        // Cleared after every frame, so update must set it again for the next one.
        needsRedraw = false;
    }

    /**
     * Fills the panel with 0x114422 and draws bracket-style corners in 0x2BFF48: full left and
     * right edges with 4 px stubs at each end. The clip is left set to the panel rectangle, so
     * callers set their own clip for later drawing.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0x114422);
        g.fillRect(x, y, w, h);
        g.setColor(0x2BFF48);
        g.drawLine(x, y, x, y + h - 1);
        g.drawLine(x, y, x + 3, y);
        g.drawLine(x, y + h - 1, x + 3, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1 - 3, y, x + w - 1, y);
        g.drawLine(x + w - 1 - 3, y + h - 1, x + w - 1, y + h - 1);

    }

    /**
     * Starts by clearing the fixed area 0, 10, 208x208 whatever the arguments are, then fills the
     * given rectangle and draws 0x343434 lines on coordinates divisible by 5. The lines use
     * absolute positions, so grids drawn with x 0 and x 1 line up.
     */
    private static void drawGrid(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x000000);
        g.fillRect(0, 10, 208, 250 - 42);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        g.setColor(0x343434);
        int i;
        for (i = x; i < x + w; i++) {
            if (i % 5 == 0) {
                g.drawLine(i, y, i, y + h);
            }
        }
        for (i = y; i < y + h; i++) {
            if (i % 5 == 0) {
                g.drawLine(x, i, x + w, i);
            }
        }
    }

    /**
     * Both sounds play only while soundOn is set.
     */
    private void playErrorSound() {
        // Sound 6 for refused actions; sound 7 below marks a command center selection or a used
        // heal item.
        if (soundOn) {
            game.sprites.playSound(6);
        }
    }

    private void playSelectSound() {
        if (soundOn) {
            game.sprites.playSound(7);
        }
    }

    /**
     * Called when the mission ends; the win or loss sound plays whether or not sound is on.
     */
    public final void endMission(boolean win) {
        if (win) {
            missionWon = true;
            game.sprites.playSound(2);
        } else {
            missionLost = true;
            game.sprites.playSound(1);
        }

        // Restarts the counter so updateCombat's 2000-tick delay before leaving starts now, and
        // stops the level from taking input.
        elapsedTicks = 0;
        game.level.acceptingInput = false;
    }

    /**
     * @param next true for the next asset, false for the previous one
     */
    private final void switchAgent(boolean next) {
        // Selection order and wrap-around are handled by the level's own selection methods.
        if (next) {
            game.level.selectNextUnit();
        } else {
            game.level.selectPreviousUnit();
        }

        // After the switch the newly selected asset is set to state 0 and pendingAction to 1.
        pendingAction = 1;
        game.level.units[game.level.selectedUnit].state = 0;
    }

    /**
     * Determine which target can be selected
     */
    private final void cycleTarget(boolean forward, Unit unit) {
        // fall back if no targets are available, with a beep error
        targetIndex = unit.stats[12];
        // Starts from the unit's stored target, stats[12]; -1 means none, and the error sound
        // plays without any change.
        if (targetIndex == -1) {
            playErrorSound();
            return;
        }

        // step to the next selectable target
        do {
            // Steps with wrap-around over game.level.enemyCount targets and repeats until
            // unit.canTarget accepts one.
            if (forward) {
                targetIndex++;
                if (targetIndex == game.level.enemyCount) {
                    targetIndex = 0;
                }
            } else {
                targetIndex--;
                if (targetIndex == -1) {
                    targetIndex = game.level.enemyCount - 1;
                }
            }
        } while (!unit.canTarget(targetIndex));

        game.level.selectTarget();

    }

}
