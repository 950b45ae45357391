/*
 * Drives the game's front-end screens and the combat menus and status text, as a state machine
 * over the SCREEN_ constants. The host is expected to call update once per frame, which advances
 * timers, reads keys and rebuilds the label list. It then calls paint, which first applies any
 * screen change requested through setScreen, then draws the current screen's background and
 * finally all labels and popups through drawText. The screens share one label pool, one scratch
 * StringBuffer and flags such as needsInit, needsRedraw and dirtyMenu, which update methods raise
 * and paint methods clear. The timed message, help and prompt popups are handled in update before
 * the screen itself and hold back its input until they are dismissed.
 */
package BelvoLor;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//=============================================================================
// Purpose: Front end screens, on-screen labels and the combat menus
//=============================================================================
public final class GameScreen
{
    //=========================================================================
    // Purpose: Declarations
    //=========================================================================
    CMain main;

    // Set when a new campaign is started; shows the command center intro.
    boolean briefed;
    /**
     * Set once the command center help popup has been shown, so updateCommandCenter stops opening
     * it; the quit question in the main menu also sets it.
     */
    boolean helpShown;
    /**
     * Cleared when the command center starts an operation; updateCombat shows the objective prompt
     * while it is false and sets it at once, so the prompt appears once per operation.
     */
    boolean objectiveShown;
    /**
     * True after New campaign and false after Resume, set together with newGame below.
     */
    boolean campaignStarted;
    boolean newGame;
    /**
     * While false, the next prompt popup to be dismissed is followed by the movement tip as a help
     * popup, and the flag is then set; Resume starts with it true, so the tip is skipped.
     */
    boolean tipShown;
    /**
     * Set by the Abort Op option; when the prompt it opened is dismissed, update checks whether
     * the dismissing key was 1024 to return to the main menu, and clears the flag otherwise.
     */
    boolean awaitingAbort;

    /**
     * Forces the current screen's paint method and every label to be drawn this frame; paint
     * clears it at the end, so update methods set it again on each frame that needs a full redraw.
     */
    boolean needsRedraw;

    // Clipping region of the current screen.
    short clipX, clipY, clipWidth, clipHeight;

    /**
     * Id of the active screen, or -1 before the first enterScreen; setScreen never writes it, and
     * the request waits in nextScreen until paint calls enterScreen.
     */
    int screen = -1;
    /**
     * Pending screen request, or -1 when there is none; enterScreen consumes it and resets it to
     * -1.
     */
    int nextScreen = -1;

    /**
     * Turn counter shown in phase 1 as turnNumber/turnsLeft; entering the briefing sets turnNumber
     * to 1 and turnsLeft to the level's enemy count.
     */
    int turnNumber, turnsLeft;

    int elapsed = 0; // Time spent in the current screen (in milliseconds).
    /**
     * Tells enterScreen whether to clear the old screen's clip area and remove all labels before
     * switching.
     */
    boolean clearOnSwitch = false;

    // Timed message, help popup and prompt popup texts; null when hidden.
    String text = null;
    String helpText = null;
    /**
     * While helpText or promptText is set, the current screen's update is held back until a key
     * with bit 32768 arrives; see update.
     */
    String promptText = null;

    // Remaining display time of the timed message.
    int textTimer = 0;

    // Clipping area of each screen.
    short[] screenClipX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The arrays are indexed by the SCREEN_ constants, so a new screen needs an entry in all four.
     * Only the combat screen, index 7, starts its clip at y 150, which leaves the upper part of
     * the display to the battle view.
     */
    short[] screenClipY = {0, 0, 0, 0, 0, 0, 0, 150, 0, 0};
    short[] screenClipWidth = {240, 240, 240, 240, 240, 240, 240, 240, 240, 240};
    short[] screenClipHeight = {320, 320, 320, 320, 320, 320, 320, 320, 320, 320};

    /**
     * Bold small system font, used for kind 0 labels and as the row spacing of the About text.
     */
    Font font;

    /**
     * Number of live entries at the front of labels; entries past it keep their Label objects so
     * addLabel and setLabel can reuse them.
     */
    int labelCount = 0;
    /**
     * Enemy index probed by the fire target search; cycleTarget replaces it with the unit's
     * current target from stats[12].
     */
    int targetIndex = 0;
    /**
     * Fixed pool of 35 labels; addLabel and setLabel drop new labels without notice once it is
     * full.
     */
    Label[] labels = new Label[35];

    /**
     * Filled by loadFonts; bitmap labels and all three popups use only glyphRanges[0], so
     * loadFonts must have succeeded before any of them is drawn.
     */
    int glyphSetCount;
    GlyphSet[] glyphRanges;

    /**
     * Kept true by paintMainMenu while the underline under the selected entry is still growing, so
     * updateMainMenu keeps asking for redraws during that first second.
     */
    boolean cursorVisible = true;
    /**
     * Raised by setScreen and by screens that must rebuild their labels or background; each
     * screen's update or paint clears it after its one-time setup.
     */
    boolean needsInit = true;

    /**
     * menuIndex selects one of the six main menu entries, 0 to 5. optionIndex selects the options
     * screen row and is not changed anywhere in this class, so it stays 0.
     */
    int menuIndex = 0, optionIndex = 0;
    /**
     * soundOn gates playDenySound and playSelectSound and picks the text shown on the options
     * screen; vibrationOn is toggled only when optionIndex is 1.
     */
    boolean soundOn = true, vibrationOn = true;

    // Combat menus: left (command) menu and right (options) menu.
    public boolean actionMenuOpen = false;
    /**
     * turnMenuOpen is the right-hand options menu with Next Agent, End Turn and Abort Op. Both
     * flags decide where the menu rows are drawn and which soft key confirms a row.
     */
    public boolean turnMenuOpen = false;
    /**
     * When set, the next key 512 or key 16 press in combat only clears it and does nothing else.
     */
    public boolean waitingDismiss = false;

    /**
     * Splash image drawn during the first 2.5 s of the intro; it stays null if the resource cannot
     * be read.
     */
    Image splash = null;

    // Contents of the info screen.
    final static byte INFO_ABOUT = 1;
    final static byte INFO_HELP = 2;

    /**
     * Chosen by the main menu before it enters the info screen. It is static, so every GameScreen
     * instance shares it.
     */
    static byte helpMode = INFO_ABOUT;

    /**
     * Set by the Quit entry; while it is true, updateMainMenu shows the quit question and waits
     * for a key instead of handling the menu.
     */
    boolean quitConfirm = false;

    // Briefing text typing state.
    int charIndex;
    /**
     * Rough pixel width of the briefing line being typed; 0 means a new line is starting, which
     * makes paintTyping clear the screen.
     */
    int textX;
    /**
     * Every briefing character typed so far, newlines included; it is split into lines again each
     * time a newline arrives.
     */
    StringBuffer textBuffer = new StringBuffer(256);
    String currentLine = "";
    /**
     * Finished briefing lines, room for 20, rebuilt from textBuffer on each newline.
     */
    String[] lines = new String[20];
    short lineCount = 0;

    // Buffer for building strings.
    StringBuffer textBuilder = new StringBuffer(128);

    // Laboratory and armory state.
    int tabIndex = 0;
    /**
     * Agent shown in the lab and armory, 0 to agentCount - 1. Both screens share it, so moving
     * from one to the other keeps the same agent.
     */
    int unitIndex = 0;
    /**
     * Asks updateArmory to rebuild its labels and paintArmory to redraw the list box; the ending
     * and command center screens use it the same way for their own content.
     */
    boolean dirtyMenu = false;
    /**
     * Value of the stat on the selected lab tab and its upgrade price. Both are recomputed at the
     * end of each updateLab call and used by the next one.
     */
    short currentStat = 0, cost = 0;
    /**
     * When true, updateArmory rebuilds itemIds, itemCounts and weightTotal for the selected agent.
     */
    boolean listChanged = false;
    int listOffset = 0; // First visible row of the armory list.
    int listCursor = 0;  // Selected row within the visible part of the list.
    /**
     * itemCount unlocked item types are listed. itemIds maps list rows to item type ids and
     * itemCounts holds how many of each the agent carries. weightTotal is the summed weight of
     * those items and is compared with the agent's strength when buying.
     */
    int itemCount = 0;
    byte[] itemIds = null;
    byte[] itemCounts = null;
    int weightTotal = 0;

    /**
     * Ending page, 0 to 4; page p shows texts[75 + p].
     */
    int endingPage = 0;
    /**
     * Selected command center quadrant: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right,
     * matching the cases in paintCommandCenter.
     */
    int commandIndex = 0;

    // Action menu state.
    int optionCount = 0;
    /**
     * pageStart is the first option shown in the combat menu and cursorPos the highlighted row
     * among the three visible ones, so the selected option is always pageStart + cursorPos.
     */
    int pageStart = 0;
    int cursorPos = 0;
    /**
     * Option texts and their AP costs for the current combat menu, at most 12 rows, filled by
     * setTabOrCommand.
     */
    String[] optionLabels = new String[12];
    short[] optionValues = new short[12];
    /**
     * Number of usable items in the item menu, and the item id behind each of those rows.
     */
    int itemListCount = 0;
    short[] itemIndexes = new short[12];
    /**
     * Combat mode: the move menu sets 1 to 3 from its rows, firing sets 4 and aiming a throw sets
     * 5. Mode 5 hides the soft key captions and blocks agent switching.
     */
    int pendingAction = 0;
    /**
     * List last filled by setTabOrCommand: 0 top level, 1 move, 2 fire, 3 item, 4 weapon, 5
     * options. The value 6 marks a menu closed by a soft key and matches no branch in
     * confirmAction.
     */
    int menuKind = 0;
    /**
     * Makes updateCombat rebuild the combat labels on its next pass.
     */
    boolean dirtyState = false;
    /**
     * Set by startEndFade; updateCombat then shows the won or lost banner and switches screen
     * after 2 s.
     */
    boolean missionWonPending = false;
    boolean missionLostPending = false;

    /**
     * Screen ids double as indexes into the screenClip arrays and as the cases in update, paint
     * and enterScreen.
     */
    final static int
        SCREEN_INTRO = 0, SCREEN_MENU = 1, SCREEN_INFO = 2, SCREEN_OPTS = 3,
        SCREEN_TYPING = 4, SCREEN_ARMORY = 5, SCREEN_LAB = 6,
        SCREEN_COMBAT = 7, SCREEN_COMMAND = 8, SCREEN_ENDING = 9;

    //=========================================================================
    // Purpose: Constructor
    //=========================================================================
    public GameScreen(CMain main)
    {
        this.main = main;
        // The clip covers the whole display until enterScreen loads the intro's entry from the
        // clip tables.
        clipX = 0;
        clipWidth = (short) main.getScreenWidth();
        clipY = 0;
        clipHeight = (short) main.getScreenHeight();
        needsRedraw = true;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.elapsed = 0;
        // clear is false because screen is still -1 here, and a clear would index the clip tables
        // with the current screen.
        setScreen(SCREEN_INTRO, false);

        try
        {
            splash = Image.createImage("/anino.png");
        }
        catch (IOException e)
        {
            // The splash image is optional.
        }
    }

    //=========================================================================
    // Purpose: Loads fonts
    //=========================================================================
    public final boolean loadFonts() throws IOException
    {
        // Reads the font block from main's stream: a count byte, then for each set a 0xF1 tag, a
        // sprite range byte, the first and last character as unsigned shorts, one byte per
        // character and a closing 0xEE tag. It returns false at the first wrong tag and leaves
        // later entries of glyphRanges null.
        glyphSetCount = main.readUnsignedByte();
        glyphRanges = new GlyphSet[glyphSetCount];
        for (int i = 0; i < glyphSetCount; i++)
        {
            if (main.readUnsignedByte() != 0xF1)
            {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }
            glyphRanges[i] = new GlyphSet();
            short spriteRange = main.readUnsignedByte();
            glyphRanges[i].firstChar = main.readUnsignedShort();
            glyphRanges[i].lastChar = main.readUnsignedShort();
            // Both ends are inclusive, so a set from 32 to 90 has 59 glyph bytes.
            int charCount = glyphRanges[i].lastChar - glyphRanges[i].firstChar + 1;
            glyphRanges[i].glyphs = new short[charCount];
            for (int j = 0; j < charCount; j++)
            {
                short b;
                // Any byte other than 0xFF is an offset inside the sprite range: with rangeStart
                // 100 the byte 7 maps the character to sprite 107.
                if ((b = main.readUnsignedByte()) != 0xFF)
                    glyphRanges[i].glyphs[j] = (short) (main.sprites.rangeStart[spriteRange] + b);
                else
                    glyphRanges[i].glyphs[j] = -1;  // -1 = invalid
            }

            if (main.readUnsignedByte() != 0xEE)
            {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }

            // The range and the one after it are loaded together, and only when the range is not
            // loaded yet.
            if (!main.sprites.isRangeLoaded(spriteRange))
            {
                main.sprites.loadRange(spriteRange);
                main.sprites.loadRange(spriteRange + 1);
            }
        }

        return true;
    }

    //=========================================================================
    // Purpose: Deletes the list of on-screen labels.
    //=========================================================================
    private void clearLabels()
    {
        // Only the count is reset. The Label objects stay in the array for reuse, and nothing is
        // erased from the screen until the next clear.
        labelCount = 0;
    }

    //=========================================================================
    // Purpose: Updates the list of current labels.
    //=========================================================================
    private void updateLabels()
    {
        // The index moves on only when the label at i is kept. A removed label is swapped with the
        // last live one, and i is checked again because that slot now holds a label not yet looked
        // at.
        for (int i = 0; i < labelCount; )
        {
            // Labels with timers are removed when the timer expires.
            if (labels[i].timer > 0)
            {
                if (--labels[i].timer == 0)
                {
                    // Move the expired label to the end of the list.
                    if (i != labelCount - 1)
                    {
                        Label pl = labels[labelCount - 1];
                        labels[labelCount - 1] = labels[i];
                        labels[i] = pl;
                    }
                    --labelCount;
                    continue;
                }
            }
            ++i;
        }
    }

    //=========================================================================
    // Purpose: Adds a new on-screen label.
    //=========================================================================
    public final void addLabel(String s, int x, int y, int kind, int color, int timer)
    {
        // Appends without looking for an existing label at the same place, so callers that add
        // labels every frame either clear the list first or give the labels a timer.
        if (labelCount == 35)
        {
            return; // Too many labels.
        }
        // Label objects are created on first use and then reused after clearLabels.
        if (labels[labelCount] == null)
        {
            labels[labelCount] = new Label();
        }
        // dirty makes drawText draw this label even on frames where needsRedraw is false.
        labels[labelCount].dirty = true;
        labels[labelCount].text = s;
        labels[labelCount].timer = timer;
        labels[labelCount].x = (short) x;
        labels[labelCount].y = (short) y;
        labels[labelCount].color = color;
        labels[labelCount].kind = kind;
        ++labelCount;
    }

    //=========================================================================
    // Purpose: Updates the label showing the same string, or adds a new one
    //=========================================================================
    private void setLabel(String s, int x, int y, int kind, int color, int timer)
    {
        Label label = null;
        int i;

        // Find the label with the same string instance.
        for (i = 0; i < labelCount && (label = labels[i]).text != s; i++)
        {
        }
        // No match: a fresh slot is taken, under the same 35-label limit as addLabel.
        if (i == labelCount)
        {
            if (labelCount == 35)
            {
                return; // Too many labels.
            }
            if (labels[labelCount] == null)
            {
                labels[labelCount] = new Label();
            }
            label = labels[labelCount];
            ++labelCount;
        }
        label.dirty = true;
        label.text = s;
        label.timer = timer;
        label.x = (short) x;
        label.y = (short) y;
        label.color = color;
        label.kind = kind;
    }

    //=========================================================================
    // Purpose: Draws all labels and popups on the specified graphics context.
    //=========================================================================
    private void drawText(Graphics g)
    {
        // Labels are drawn only on a full redraw or when they changed since they were last drawn;
        // the popups below are drawn over them on every call.
        g.setFont(font);

        for (int i = 0; i < labelCount; i++)
        {
            Label label = labels[i];
            if (needsRedraw || label.dirty)
            {
                // kind selects the style: 0 is the system font in the label's colour, 3 green
                // monospace upper case, 4 darker green for disabled entries, and 1 and 2 the
                // bitmap font with palettes -1 and 9. Any other kind is skipped.
                if (label.kind == 0)
                {
                    // System font in the label's colour.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(label.color);
                    g.setFont(font);
                    g.drawString(label.text, label.x, label.y, Graphics.TOP | Graphics.LEFT);
                }
                else if (label.kind == 3)
                {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(0x00FF00);
                    // Kinds 3 and 4 ignore the label's own colour, so the 0x000000 that most
                    // callers pass has no effect on them.
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(label.text.toUpperCase(), label.x, label.y, Graphics.TOP | Graphics.LEFT);
                }
                else if (label.kind == 4)
                {
                    // Disabled entries.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(0x007700);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(label.text.toUpperCase(), label.x, label.y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // Bitmap font.
                    GlyphSet gs;
                    int palette;
                    if (label.kind == 1)
                    {
                        gs = glyphRanges[0];
                        palette = -1;
                    }
                    else if (label.kind == 2)
                    {
                        gs = glyphRanges[0];
                        palette = 9;
                    }
                    else
                    {
                        continue;
                    }
                    if (gs == null)
                    {
                        continue;
                    }
                    // Bitmap text moves right by the glyph's sprite width plus 1 pixel. Spaces,
                    // characters outside the set and characters without a glyph move it 4 pixels,
                    // and a newline returns to the label's x and goes down 7 pixels.
                    int x = label.x;
                    int y = label.y;
                    for (int j = 0, length = label.text.length(); j < length; j++)
                    {
                        char character;
                        if ((character = label.text.charAt(j)) == '\n')
                        {
                            x = label.x;
                            y += 7;
                        }
                        else if (character != ' ' && character >= gs.firstChar && character <= gs.lastChar)
                        {
                            short id;
                            if ((id = gs.glyphs[character - gs.firstChar]) == -1)
                            {
                                x += 4; // 4 pixels for unsupported characters.
                            }
                            else
                            {
                                main.sprites.drawGlyph(g, id, x, y, palette);
                                x += main.sprites.spriteWidths[id] + 1;
                            }
                        }
                        else
                        {
                            x += 4; // Each space is 4 pixels.
                        }
                    }
                }
                label.dirty = false;
            }
        }

        int width = main.getScreenWidth();
        int height = main.getScreenHeight();

        // Timed message box.
        if (text != null)
        {
            // The timed message box is 98 by 24 pixels and centred on the display: on 240 by 320
            // it sits at (71, 148).
            int length = text.length();
            main.sprites.setClip(0, 0, width, height);
            int boxX = width - 98 >> 1;
            int boxY = height - 24 >> 1;
            drawPanel(g, boxX, boxY, 98, 24);

            // Center the text in the box.
            int cx = boxX + (92 - text.length() * 4 >> 1);
            int cy = boxY + 10;
            GlyphSet gs = glyphRanges[0];
            // A string wider than 92 pixels makes the offset negative, and the start then moves to
            // 30 pixels left of the box: 40 characters give (92 - 160) >> 1 = -34, so x becomes
            // boxX - 30.
            if (cx < boxX)
            {
                cx = boxX - 30;
            }
            for (int i = 0; i < length; i++)
            {
                char character;
                if ((character = text.charAt(i)) == '\n')
                {
                    // Every new line recomputes the start from the whole string's length, so all
                    // lines share one left edge.
                    if ((cx = boxX + (92 - text.length() * 4 >> 1)) < boxX)
                    {
                        cx = boxX - 30;
                    }
                    cy += 7;
                }
                else if (character != ' ' && character >= gs.firstChar && character <= gs.lastChar)
                {
                    short id;
                    if ((id = gs.glyphs[character - gs.firstChar]) == -1)
                    {
                        cx += 4;
                    }
                    else
                    {
                        main.sprites.drawGlyph(g, id, cx, cy, -1);
                        cx += main.sprites.spriteWidths[id] + 1;
                    }
                }
                else
                {
                    cx += 4;
                }
            }
        }

        // Prompt popup.
        if (promptText != null)
        {
            // The prompt panel starts a quarter of the display in from the left and is half the
            // clip width wide and 40 tall. On 240 by 320 with the full clip it spans x 60 to 179
            // and y 65 to 104, and text starts at (70, 75).
            int length = promptText.length();
            main.sprites.setClip(0, 0, width, height);
            drawPanel(g, width >> 2, (height >> 2) - 15, this.clipWidth >> 1, 40);
            int cx = (width >> 2) - 5 + 15;
            int cy = (height >> 2) - 5;
            GlyphSet gs = glyphRanges[0];
            for (int i = 0; i < length; i++)
            {
                char character;
                if ((character = promptText.charAt(i)) == '\n')
                {
                    cx = (width >> 2) - 5 + 15;
                    cy += 7;
                }
                else if (character != ' ' && character >= gs.firstChar && character <= gs.lastChar)
                {
                    short id;
                    if ((id = gs.glyphs[character - gs.firstChar]) == -1)
                    {
                        cx += 4;
                    }
                    else
                    {
                        main.sprites.drawGlyph(g, id, cx, cy, -1);
                        cx += main.sprites.spriteWidths[id] + 1;
                    }
                }
                else
                {
                    cx += 4;
                }
            }
        }

        // Help popup.
        if (helpText != null)
        {
            // An open help popup keeps dirtyState set, so combat keeps rebuilding its labels while
            // the popup covers them.
            dirtyState = true;
            int length = helpText.length();
            main.sprites.setClip(0, 0, width, height);
            // On 240 by 320 the help panel is at (60, 75), 120 by 63, and its text starts at (70,
            // 85), 7 pixels per line.
            drawPanel(g, width >> 2, (height >> 2) - 5, width >> 1, 63);
            int cx = (width >> 2) - 5 + 15;
            int cy = (height >> 2) + 5;
            GlyphSet gs = glyphRanges[0];
            for (int i = 0; i < length; i++)
            {
                char character;
                if ((character = helpText.charAt(i)) == '\n')
                {
                    cx = (width >> 2) - 5 + 15;
                    cy += 7;
                }
                else if (character != ' ' && character >= gs.firstChar && character <= gs.lastChar)
                {
                    short id;
                    if ((id = gs.glyphs[character - gs.firstChar]) == -1)
                    {
                        cx += 4;
                    }
                    else
                    {
                        main.sprites.drawGlyph(g, id, cx, cy, -1);
                        cx += main.sprites.spriteWidths[id] + 1;
                    }
                }
                else
                {
                    cx += 4;
                }
            }
        }
    }

    //=========================================================================
    // Purpose: Requests a change of screen
    //=========================================================================
    private void setScreen(int screen, boolean clear)
    {
        // Only records the request. enterScreen carries it out at the start of the next paint, so
        // the current update keeps running under the old screen id.
        nextScreen = screen;
        clearOnSwitch = clear;
        needsInit = true;
        needsRedraw = true;
    }

    //=========================================================================
    // Purpose: Changes the current screen.
    //=========================================================================
    private void enterScreen(Graphics g)
    {
        if (nextScreen < 0)
        {
            return; // No changes needed.
        }

        // Clear the old screen if necessary.
        if (clearOnSwitch)
        {
            // The old screen's clip entry is used because screen still holds the old id until the
            // switch below assigns the new one.
            main.sprites.setClip(screenClipX[screen], screenClipY[screen], screenClipWidth[screen], screenClipHeight[screen]);
            main.sprites.clear(g, 0);
            clearLabels();
        }

        // Each case loads or frees the sprite ranges and game data its screen needs; the info,
        // options, armory and lab screens have no case and keep whatever is loaded.
        switch (screen = nextScreen)
        {
            case SCREEN_INTRO:
                main.sprites.loadRange(0);
                main.sprites.loadRange(1);
                main.sprites.playSound(0);
                break;

            case SCREEN_MENU:
                // Coming back from a mission or the ending frees ranges 11, 2 and 3 and the battle
                // before the menu ranges 0 and 1 are loaded again.
                main.sprites.unloadRange(11);
                main.sprites.unloadRange(2);
                main.sprites.unloadRange(3);
                main.sprites.releaseUnused();
                main.releaseBattle();
                main.sprites.loadRange(0);
                main.sprites.loadRange(1);
                break;

            case SCREEN_TYPING:
                currentLine = "";
                main.sprites.unloadRange(0);
                main.sprites.unloadRange(1);
                // The briefing text comes from the level loaded here; updateTyping reads it
                // through main.battle.
                main.loadLevel(main.level);
                turnNumber = 1;
                turnsLeft = main.battle.enemyCount;
                break;

            case SCREEN_COMBAT:
                main.sprites.unloadRange(2);
                main.sprites.unloadAll();
                actionMenuOpen = false;
                turnMenuOpen = false;
                // The game is saved before the battle starts.
                main.saveGame();
                main.startBattle();
                break;

            case SCREEN_COMMAND:
                main.sprites.loadRange(2);
                main.sprites.loadRange(3);
                SpriteBank.collectGarbage();
                break;

            case SCREEN_ENDING:
                endingPage = 0;
                main.releaseBattle();
                main.sprites.releaseUnused();
                main.sprites.loadRange(11);
                break;

            default:
                break;
        }
        clipX = screenClipX[screen];
        clipY = screenClipY[screen];
        clipWidth = screenClipWidth[screen];
        clipHeight = screenClipHeight[screen];
        // elapsed drives every screen's opening animation, so it restarts at each switch;
        // resetKeys drops any key still registered from the press that caused the switch.
        this.elapsed = 0;
        main.resetKeys();
        nextScreen = -1;
    }

    //=========================================================================
    // Purpose: Updates the intro graphic.
    //=========================================================================
    private void updateIntro()
    {
        // The intro animates continuously, so every call asks for a full redraw.
        needsRedraw = true;

        updateLabels();

        // After 8 s the six menu texts type in: entry i starts at 8000 + 300 i ms, one character
        // per 100 ms. At 8750 ms entry 1, which starts at 8300, shows 4 characters. Each partial
        // string is a label with timer 1, so the next updateLabels removes it before a longer one
        // is added.
        if (elapsed > 8000)
        {
            for (int i = 0; i < 6; i++)
            {
                int timeCommand = 8000 + i * 300;
                if (elapsed > timeCommand)
                {
                    // Type in the text one character at a time.
                    int characters = (elapsed - timeCommand) / 100;
                    String s;
                    if (characters > main.texts[i].length())
                    {
                        s = main.texts[i];
                    }
                    else
                    {
                        s = new String(main.texts[i].toCharArray(), 0, characters);
                    }

                    // Row y is 87 + 20 i, the same rows the main menu uses.
                    addLabel(s, 24, 52 + i * 20 + 10 + 5 + 20, 0, 0x787878, 1);
                }
            }
        }

        // The intro ends by itself after 10 s, or earlier on key 512, 1024 or 16.
        if (elapsed <= 10000 && !main.isKeyPressed(512) && !main.isKeyPressed(1024) && !main.isKeyPressed(16))
        {
            return;
        }
        setScreen(SCREEN_MENU, false);
    }

    //=========================================================================
    // Purpose: Renders the intro graphic.
    //=========================================================================
    private void paintIntro(Graphics g)
    {
        // Timeline: before 2.5 s the centred splash on a background cleared with -1; between 2.5 s
        // and 5 s nothing new is drawn; after 5 s the header sprite is revealed from the right by
        // a clip that grows.
        if (elapsed < 2500)
        {
            main.sprites.clear(g, -1);
            int x = main.getScreenWidth() - splash.getWidth() >> 1;
            int y = main.getScreenHeight() - splash.getHeight() >> 1;
            g.drawImage(splash, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (elapsed > 5000)
        {
            main.sprites.clear(g, 0);

            // The divisor is integer arithmetic: 1500 / 240 is 6, so on a 240-wide display the bar
            // grows one pixel every 6 ms, and from 7.5 s it is set to the full width.
            int barWidth = elapsed < 7500 ? (elapsed - 5000) / (1500 / main.getScreenWidth()) : main.getScreenWidth();
            main.sprites.setClip(main.getScreenWidth() - barWidth, 0, barWidth, 128);

            main.sprites.drawSprite(g, 0, barWidth - main.getScreenWidth(), 5);

            // Draw a single vertical line at the edge of the bar.
            if (main.getScreenWidth() != barWidth)
            {
                g.setColor(128, 255, 128);
                g.drawLine(main.getScreenWidth() - barWidth, 5, main.getScreenWidth() - barWidth, 70);
            }

            main.sprites.setClip(clipX, clipY, clipWidth, clipHeight);
            // From 8.6 s the cursor sprite slides left: its x is 144 at 8600 ms and 74 at 10000
            // ms, where paintMainMenu draws it.
            if (elapsed >= 8600)
            {
                main.sprites.drawSprite(g, main.sprites.imageIds[3], 64 + (10000 - elapsed) / 20 + 10, 53);
            }

            for (int i = 0; i < 6; i++)
            {
                // Slide the menu bullets in one after another.
                int timeCommand = 6000 + i * 200;
                // Before its start time a bullet is left of its final x of 14: bullet 0 at 5500 ms
                // is at (5500 - 6000) / 25 + 14 = -6.
                int x = elapsed < timeCommand ? (elapsed - timeCommand) / 25 + 14 : 14;
                main.sprites.drawSprite(g, main.sprites.imageIds[2], x, 59 + i * 20 + 3 + 10 + 5 + 20);
            }
        }
    }

    //=========================================================================
    // Purpose: Updates the main menu.
    //=========================================================================
    private void updateMainMenu()
    {
        updateLabels();

        // While the quit question is open, a press of 1024 or 4096 quits, any other key closes the
        // question, and with no key the screen keeps waiting.
        if (quitConfirm)
        {
            text = "         Press right softkey\n          to quit, any other\n            key to cancel";
            helpShown = true;
            if (!main.isKeyPressed(1024) && !main.isKeyPressed(4096))
            {
                if (!main.isKeyPressed(1024) && main.input.keyState != 0)
                {
                    quitConfirm = false;
                    return;
                }
                return;
            }
            main.quit();
            return;
        }

        // The selection wraps between 0 and 5 and elapsed restarts, so the new entry types in
        // again and its underline grows again.
        if (main.isKeyPressed(128))
        {
            // Scrolling down through the menu.
            menuIndex++;
            if (menuIndex > 5)
            {
                menuIndex = 0;
            }
            cursorVisible = true;
            needsInit = true;
            elapsed = 0;
        }
        else if (main.isKeyPressed(2))
        {
            // Scrolling up through the menu.
            menuIndex--;
            if (menuIndex < 0)
            {
                menuIndex = 5;
            }
            cursorVisible = true;
            needsInit = true;
            elapsed = 0;
        }
        else if (main.isKeyPressed(16) || main.isKeyPressed(512))
        {
            switch (menuIndex)
            {
                case 0: // New campaign
                    // New campaign: briefed makes the command center show its help, and tipShown
                    // false lets the movement tip follow the first prompt.
                    main.resetCampaign();
                    briefed = true;
                    helpShown = false;
                    tipShown = false;
                    campaignStarted = true;
                    newGame = true;
                    setScreen(SCREEN_TYPING, true);
                    break;

                case 1: // Resume campaign
                    // If no saved game can be loaded the campaign is reset, so Resume then starts
                    // afresh but without the first-visit help.
                    if (!main.loadGame())
                    {
                        main.resetCampaign();
                    }
                    briefed = false;
                    helpShown = false;
                    tipShown = true;
                    campaignStarted = false;
                    newGame = false;
                    setScreen(SCREEN_TYPING, true);
                    break;

                case 2: // Options
                    setScreen(SCREEN_OPTS, true);
                    break;

                case 3: // About
                    helpMode = INFO_ABOUT;
                    setScreen(SCREEN_INFO, true);
                    break;

                case 4: // Help
                    helpMode = INFO_HELP;
                    setScreen(SCREEN_INFO, true);
                    break;

                case 5: // Quit
                    quitConfirm = true;
                    break;

                default:
                    break;
            }

            SpriteBank.collectGarbage();
            return;
        }

        // The six entries are first added as grey labels; the selected one is then drawn over them
        // in white further down.
        if (needsInit)
        {
            clearLabels();
            needsRedraw = true;
            addLabel(main.texts[9], 3, main.getScreenHeight() - 15, 3, 0x000000, -1);

            // The menu options.
            for (int i = 0; i < 6; i++)
            {
                addLabel(main.texts[i], 24, 52 + i * 20 + 10 + 5 + 20, 0, 0x787878, -1);
            }

            needsInit = false;
        }

        if (quitConfirm)
        {
            text = "          Press RSK to Exit\n          LSK to Cancel";
            helpShown = true;
            return;
        }

        // Type in the selected menu option in white.
        int i = menuIndex;
        // One character per 100 ms since the selection last changed: 350 ms shows 3 characters.
        int characters = elapsed / 100;
        String s;
        if (characters > main.texts[i].length())
        {
            s = main.texts[i];
        }
        else
        {
            s = new String(main.texts[i].toCharArray(), 0, characters);
        }
        setLabel(s, 24, 52 + i * 20 + 10 + 5 + 20, 0, 0xFFFFFF, -1);

        // cursorVisible is set by paintMainMenu during the underline's first second; while it
        // holds, a redraw is requested every frame.
        if (cursorVisible)
        {
            needsRedraw = true;
        }
    }

    //=========================================================================
    // Purpose: Draws the main menu.
    //=========================================================================
    private void paintMainMenu(Graphics g)
    {
        main.sprites.clear(g, 0);

        // Draw the header.
        main.sprites.drawSprite(g, main.sprites.imageIds[0], 0, 5);

        for (int i = 0; i < 6; i++)
        {
            if (i == menuIndex)
            {
                // Underline the selected option, growing during the first second.
                g.setColor(0x888888);
                g.setClip(0, 0, main.getScreenWidth(), main.getScreenHeight());
                // The underline grows one pixel per 18 ms from x 20 and reaches 75 at 1 s, after
                // which it runs from 20 to 77. Its rows are y 102 + 20 i and 103 + 20 i, under the
                // label at 87 + 20 i.
                if (elapsed < 1000)
                {
                    g.drawLine(20, 64 + i * 20 + 3 + 10 + 5 + 20, 20 + elapsed / 18, 64 + i * 20 + 3 + 10 + 5 + 20);
                    g.drawLine(20, 65 + i * 20 + 3 + 10 + 5 + 20, 20 + elapsed / 18, 65 + i * 20 + 3 + 10 + 5 + 20);
                    cursorVisible = true;
                }
                else
                {
                    g.drawLine(20, 64 + i * 20 + 3 + 10 + 5 + 20, 77, 64 + i * 20 + 3 + 10 + 5 + 20);
                    g.drawLine(20, 65 + i * 20 + 3 + 10 + 5 + 20, 77, 65 + i * 20 + 3 + 10 + 5 + 20);
                    cursorVisible = false;
                }
                // The selected entry gets sprite imageIds[1] and the others imageIds[2], all at y
                // 97 + 20 i.
                main.sprites.drawSprite(g, main.sprites.imageIds[1], 14, 59 + i * 20 + 3 + 10 + 5 + 20);
            }
            else
            {
                main.sprites.drawSprite(g, main.sprites.imageIds[2], 14, 59 + i * 20 + 3 + 10 + 5 + 20);
            }
        }

        main.sprites.drawSprite(g, main.sprites.imageIds[3], 74, 53);
    }

    //=========================================================================
    // Purpose: Updates the info screen
    //=========================================================================
    private void updateInfo()
    {
        // Labels are built once per visit; the key check below runs on every call.
        if (needsInit)
        {
            String[] strings;
            if (helpMode == INFO_ABOUT)
            {
                // The About array has 9 rows and the Help array 21; the last row of each is set to
                // an empty string below.
                strings = new String[9];
                strings[0] = "";
                strings[1] = "";
                strings[2] = "copyright 2005";
                strings[3] = "Sample Studio Co.";
                strings[4] = "v1.2.1";
                strings[5] = "";
                strings[6] = "";
                strings[7] = "";
            }
            else
            {
                strings = new String[21];
                strings[0] = "BlackOps HELP:";
                strings[1] = "Numpad: move Asset";
                strings[2] = "5: Execute command";
                strings[3] = "0: Displays in-game help text";
                strings[4] = "Star: Control previous asset";
                strings[5] = "Pound: Control next asset";
                strings[6] = "Left Softkey and Right";
                strings[7] = "   Softkey: display game menus";
                strings[8] = "";
                strings[9] = "";
                strings[10] = "Health: indicated by the cross";
                strings[11] = "   icon";
                strings[12] = "AP(Action Points): used to";
                strings[13] = "   execute command given to";
                strings[14] = "   Asset";
                strings[15] = "";
                strings[16] = "";
                strings[17] = "Tip: The nearer you are, the";
                strings[18] = "   higher chance of hitting the";
                strings[19] = "   target";
            }
            strings[strings.length - 1] = "";

            StringBuffer sb = new StringBuffer();
            int yTotal = 0;
            for (int i = 0; i < strings.length; i++)
            {
                sb.append(strings[i]);

                // About rows are spaced by the font height and drawn as white kind 0 labels; Help
                // rows are 13 pixels apart as kind 3. In both cases the first row is one step
                // below y 8.
                if (helpMode == INFO_ABOUT)
                {
                    yTotal += font.getHeight();
                    addLabel(sb.toString(), 10, yTotal + 8, 0, 0xFFFFFF, -1);
                }
                else
                {
                    yTotal += 13;
                    addLabel(sb.toString(), 10, yTotal + 8, 3, 0xFFFFFF, -1);
                }
                sb.delete(0, sb.length());
            }

            // Draw OK text.
            addLabel(main.texts[8], clipWidth - 40, clipHeight - 15, 3, 0x000000, -1);

            needsInit = false;
        }

        // Key 1024, 16 or 4096 returns to the main menu.
        if (main.isKeyPressed(1024) || main.isKeyPressed(16) || main.isKeyPressed(4096))
        {
            clearLabels();
            setScreen(SCREEN_MENU, true);
        }
    }

    //=========================================================================
    // Purpose: Renders the info screen
    //=========================================================================
    private void paintBlank(Graphics g)
    {
        // Only clears the screen; everything on the info screen is a label.
        main.sprites.clear(g, 0);
    }

    //=========================================================================
    // Purpose: Updates the options screen
    //=========================================================================
    private void updateOptions()
    {
        // Keys 128 and 2 are caught here and change nothing, so they never reach the toggle
        // branch.
        if (main.isKeyPressed(128) || main.isKeyPressed(2))
        {
            // Up and down do nothing while there is only one option.
        }
        else if (main.isKeyPressed(1024) || main.isKeyPressed(4096))
        {
            // Go back.
            clearLabels();
            setScreen(SCREEN_MENU, true);
            return;
        }
        else if (main.isKeyPressed(512) || main.isKeyPressed(16))
        {
            // Toggle the current option.
            needsInit = true;
            // Since optionIndex stays 0, the toggle always flips soundOn.
            if (optionIndex == 0)
            {
                soundOn = !soundOn;
            }
            else if (optionIndex == 1)
            {
                vibrationOn = !vibrationOn;
            }
        }

        // Rebuilt on entry and after each toggle; the shown value is texts[11] with sound on and
        // texts[12] with it off.
        if (needsInit)
        {
            needsRedraw = true;
            clearLabels();

            // Draw options list.
            for (int i = 6; i < 7; i++)
            {
                addLabel(main.texts[i], 87, 115 + (i - 6) * 18, 3, 0x000000, -1);
            }

            // Print the sound option.
            addLabel(soundOn ? main.texts[11] : main.texts[12], 137, 115, 3, 0x000000, -1);

            addLabel(main.texts[10], 4, main.getScreenHeight() - 15, 3, 0x000000, -1);
            addLabel(main.texts[8], main.getScreenWidth() - 40, main.getScreenHeight() - 15, 3, 0x000000, -1);

            needsInit = false;
        }
    }

    //=========================================================================
    // Purpose: Renders the options menu
    //=========================================================================
    private void paintOptions(Graphics g)
    {
        main.sprites.clear(g, 0);

        main.sprites.drawSprite(g, 0, 0, 5);

        // Draw highlighted row.
        g.translate(32, 20);
        drawPanel(g, 45, 90 + optionIndex * 18, 91, 19);
        // Subtracting the current translation puts the origin back at (0, 0), whatever translation
        // was in place.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
    }

    //=========================================================================
    // Purpose: Types out the mission briefing
    //=========================================================================
    private void updateTyping()
    {
        // Without a loaded battle there is no briefing text, and nothing happens, not even the
        // skip key check.
        if (main.battle == null)
        {
            return;
        }

        // Type in the text one character at a time.
        if (charIndex < main.battle.briefingText.length())
        {
            // One character is typed per update call, so the typing speed follows the frame rate;
            // the labels are rebuilt from scratch for every character.
            clearLabels();
            needsRedraw = true;
            char ch = main.battle.briefingText.charAt(charIndex++);

            textBuffer.append(ch);

            // On a newline all finished lines are split again from textBuffer and stacked above y
            // 280, 13 pixels apart: three lines sit at 241, 254 and 267.
            if (ch == '\n')
            {
                currentLine = "";
                int lineStart = 0;
                lineCount = 0;

                // Split the finished lines.
                for (int j = 0; j < textBuffer.toString().length(); j++)
                {
                    if (textBuffer.charAt(j) == '\n')
                    {
                        lines[lineCount++] = textBuffer.toString().substring(lineStart, j);
                        lineStart = j + 1;
                    }
                }

                // Print the finished lines above the current one.
                for (int j = 0; j < lineCount; j++)
                {
                    addLabel(lines[j], 5, 280 - (lineCount - j) * 13, 3, 0x000000, -1);
                }
                // textX 0 makes paintTyping clear the screen, so the whole stack is redrawn one
                // row higher.
                textX = 0;
            }
            else
            {
                // Between newlines only the growing current line is added; the finished lines stay
                // on the canvas from the last clear and are not drawn again.
                currentLine = new StringBuffer().append(currentLine).append(ch).toString();
                addLabel(currentLine, 5, 280, 3, 0x000000, 1);

                // Update the typing cursor position.
                if (ch != ' ' && ch >= glyphRanges[0].firstChar && ch <= glyphRanges[0].lastChar)
                {
                    // textX only needs to become non-zero once a line has begun. A character with
                    // a glyph adds the monospace width plus 1, and any other character adds 4.
                    short glyph = glyphRanges[0].glyphs[ch - glyphRanges[0].firstChar];
                    textX += glyph == -1 ? 4
                            : Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                                    .stringWidth(String.valueOf(ch)) + 1;
                }
                else
                {
                    textX += 4;
                }
            }

            // The skip caption is added on the first character after entering and after each
            // newline; on other characters clearLabels drops it, but it stays on the canvas.
            if (needsInit || ch == '\n')
            {
                // Add skip text.
                addLabel(main.texts[53], 3, main.getScreenHeight() - 15, 3, 0x000000, -1);
                needsInit = false;
            }
        }

        // Skip the typing text.
        if (main.isKeyPressed(512) || main.isKeyPressed(16))
        {
            // Skipping resets the typing state, so the next visit starts from the first character.
            charIndex = 0;
            textX = 0;
            textBuffer.delete(0, textBuffer.length());

            setScreen(SCREEN_COMMAND, true);
            clearLabels();

            SpriteBank.collectGarbage();
        }
    }

    //=========================================================================
    // Purpose: Renders the briefing text screen
    //=========================================================================
    private void paintTyping(Graphics g)
    {
        // The screen is cleared only when a line starts; on other frames labels are drawn over
        // what is already there.
        if (textX == 0)
        {
            main.sprites.clear(g, 0);
        }
    }

    //=========================================================================
    // Purpose: Updates the laboratory menu
    //=========================================================================
    private void updateLab()
    {
        // The first second is left to the opening animation in paintLab.
        if (elapsed < 1000)
        {
            needsRedraw = true;
            return;
        }

        // Only one action runs per call. The else-if chain checks help first, then tab moves, then
        // the key 16 action, then the agent keys and leaving.
        if (main.isKeyPressed(4096))
        {
            helpText = "welcome to the lab.\nFrom here you are able\n" +
                "to upgrade the abilities\n" +
                "of your assets. Each\n" +
                "ability is explained\n" +
                "further when it is\n" +
                "highlighted.";
        }
        else if (main.isKeyPressed(128))
        {
            // Tabs 0 to 3 are the four stats and tab 4 is the agent page; moving wraps at both
            // ends.
            tabIndex++;
            if (tabIndex > 4)
            {
                tabIndex = 0;
            }
        }
        else if (main.isKeyPressed(2))
        {
            tabIndex--;
            if (tabIndex < 0)
            {
                tabIndex = 4;
            }
        }
        else if (main.isKeyPressed(16))
        {
            // On the agent page key 16 picks the next agent and returns at once, so the labels are
            // rebuilt on the next call.
            if (tabIndex == 4)
            {
                unitIndex++;
                if (unitIndex >= main.agentCount)
                {
                    unitIndex = 0;
                }

                dirtyMenu = true;
                return;
            }

            // Upgrade the selected stat of the selected unit.
            if (currentStat >= 150)
            {
                // currentStat and cost still hold the values computed at the end of the previous
                // call, which belong to the tab and agent on screen, because this branch changes
                // neither. A stat of 150 or more is refused; otherwise the cost is paid and the
                // stat rises by 10.
                text = main.texts[71];
                textTimer = 1000;
            }
            else if (main.cash < cost)
            {
                text = main.texts[69];
                textTimer = 1000;
            }
            else
            {
                main.cash -= cost;

                if (tabIndex == 0)
                {
                    main.agentAccuracy[unitIndex] = (short) (currentStat + 10);
                }
                else if (tabIndex == 1)
                {
                    main.agentStrength[unitIndex] = (short) (currentStat + 10);
                }
                else if (tabIndex == 2)
                {
                    main.agentEndurance[unitIndex] = (short) (currentStat + 10);
                }
                else if (tabIndex == 3)
                {
                    main.agentSpeed[unitIndex] = (short) (currentStat + 10);
                }
            }
        }
        else if (!main.isKeyPressed(8) && !main.isKeyPressed(2048))
        {
            // Keys 32, 512 and 8192 select the next agent, keys 8 and 2048 the previous one, and
            // 1024 returns to the command center.
            if (!main.isKeyPressed(32) && !main.isKeyPressed(512) && !main.isKeyPressed(8192))
            {
                if (main.isKeyPressed(1024))
                {
                    setScreen(SCREEN_COMMAND, true);
                }
            }
            else
            {
                unitIndex++;
                if (unitIndex >= main.agentCount)
                {
                    unitIndex = 0;
                }
            }
        }
        else
        {
            unitIndex--;
            if (unitIndex < 0)
            {
                unitIndex = main.agentCount - 1;
            }
        }

        // Get the stat to display.
        if (tabIndex == 0)
        {
            // On tab 4 none of these branches runs, so currentStat keeps the value from the last
            // stat tab shown and the cost is computed from it too.
            currentStat = main.agentAccuracy[unitIndex];
        }
        else if (tabIndex == 1)
        {
            currentStat = main.agentStrength[unitIndex];
        }
        else if (tabIndex == 2)
        {
            currentStat = main.agentEndurance[unitIndex];
        }
        else if (tabIndex == 3)
        {
            currentStat = main.agentSpeed[unitIndex];
        }

        // Base cost plus a cost per point above the base value.
        cost = (short) (main.config[1] + main.config[2] * (currentStat - main.config[3]));

        // The cost just computed is config[1] + config[2] times (stat - config[3]): with config
        // values 100, 5 and 50, a stat of 70 costs 100 + 5 * 20 = 200.
        clearLabels();

        // Stat names.
        textBuilder.delete(0, 127);
        // Stat names are texts 13, 15, 17 and 19 on rows 45, 65, 85 and 105; the selected agent's
        // values sit beside them at x 200.
        textBuilder.append(main.texts[13]);
        addLabel(textBuilder.toString(), 100, 45, 3, 0x000000, -1);
        textBuilder = null;

        textBuilder = new StringBuffer("");
        textBuilder.append(main.texts[15]);
        addLabel(textBuilder.toString(), 100, 65, 3, 0x000000, -1);
        textBuilder = null;

        textBuilder = new StringBuffer("");
        textBuilder.append(main.texts[17]);
        addLabel(textBuilder.toString(), 100, 85, 3, 0x000000, -1);
        textBuilder = null;

        textBuilder = new StringBuffer("");
        textBuilder.append(main.texts[19]);
        addLabel(textBuilder.toString(), 100, 105, 3, 0x000000, -1);
        textBuilder = null;

        // Stat values of the selected agent.
        textBuilder = new StringBuffer("");
        textBuilder.delete(0, 127);
        textBuilder.append(main.agentAccuracy[unitIndex]);
        addLabel(textBuilder.toString(), 200, 45, 3, 0x000000, -1);
        textBuilder = null;

        textBuilder = new StringBuffer("");
        textBuilder.append(main.agentStrength[unitIndex]);
        addLabel(textBuilder.toString(), 200, 65, 3, 0x000000, -1);
        textBuilder = null;

        textBuilder = new StringBuffer("");
        textBuilder.append(main.agentEndurance[unitIndex]);
        addLabel(textBuilder.toString(), 200, 85, 3, 0x000000, -1);
        textBuilder = null;

        textBuilder = new StringBuffer("");
        textBuilder.append(main.agentSpeed[unitIndex]);
        addLabel(textBuilder.toString(), 200, 105, 3, 0x000000, -1);
        textBuilder = null;
        textBuilder = new StringBuffer("");

        if (tabIndex < 4)
        {
            // Print the description of the selected stat, up to 4 lines.
            int i = 0;   // String pointer.
            // Tab t's description is texts[14 + 2t], so tab 2 uses texts[18]. Each
            // newline-separated line becomes a label at y 150 + 15 j, four lines at most, and i
            // walks from one line start to the next.
            for (int j = 0; j < 4; j++)
            {
                if (main.texts[14 + tabIndex * 2].indexOf('\n', i) == -1)
                {
                    // No more lines to process.
                    addLabel(main.texts[14 + tabIndex * 2].substring(i, main.texts[14 + tabIndex * 2].length()), 100, 150 + j * 15, 3, 0x000000, -1);
                    break;
                }

                addLabel(main.texts[14 + tabIndex * 2].substring(i, main.texts[14 + tabIndex * 2].indexOf('\n', i)), 100, 150 + j * 15, 3, 0x000000, -1);
                i = main.texts[14 + tabIndex * 2].indexOf('\n', i) + 1;
            }

            // Draw the cost.
            addLabel(main.texts[26], 100, 235, 3, 0x000000, -1);
            addLabel(main.texts[50], 100, 220, 3, 0x000000, -1);
            textBuilder.delete(0, 127);
            textBuilder.append(cost);
            // The cost text is a new String each time, so setLabel appends it rather than
            // replacing an earlier one; the clearLabels above keeps the list from growing.
            setLabel(textBuilder.toString(), 150, 220, 3, 0x000000, -1);
        }
        else
        {
            // Agent description, split into two lines.
            addLabel(main.texts[54].substring(0, main.texts[54].indexOf('\n')), 100, 150, 3, 0x000000, -1);
            // The second part is cut from the newline itself, so it begins with that newline
            // character.
            addLabel(main.texts[54].substring(main.texts[54].indexOf('\n'), main.texts[54].length()), 100, 165, 3, 0x000000, -1);
            // Accuracy wins only when it is strictly higher than both strength and endurance, and
            // strength only when strictly higher than endurance, so ties fall to the later stat.
            // With accuracy 80, strength 80 and endurance 60 the strength branch gives texts[59].
            textBuilder.delete(0, 127);

            // The class name depends on the highest of the first three stats.
            if (main.agentAccuracy[unitIndex] > main.agentStrength[unitIndex] &&
                    main.agentAccuracy[unitIndex] > main.agentEndurance[unitIndex])
            {
                // In each branch the winning stat picks the text: below 70 the shared texts[56],
                // below 100 a middle text, and otherwise a top text.
                if (main.agentAccuracy[unitIndex] < 70)
                {
                    textBuilder.append(main.texts[56]);
                }
                else if (main.agentAccuracy[unitIndex] < 100)
                {
                    textBuilder.append(main.texts[57]);
                }
                else
                {
                    textBuilder.append(main.texts[58]);
                }
            }
            else if (main.agentStrength[unitIndex] > main.agentEndurance[unitIndex])
            {
                if (main.agentStrength[unitIndex] < 70)
                {
                    textBuilder.append(main.texts[56]);
                }
                else if (main.agentStrength[unitIndex] < 100)
                {
                    textBuilder.append(main.texts[59]);
                }
                else
                {
                    textBuilder.append(main.texts[60]);
                }
            }
            else
            {
                if (main.agentEndurance[unitIndex] < 70)
                {
                    textBuilder.append(main.texts[56]);
                }
                else if (main.agentEndurance[unitIndex] < 100)
                {
                    textBuilder.append(main.texts[61]);
                }
                else
                {
                    textBuilder.append(main.texts[62]);
                }
            }
            // Print the class name.
            setLabel(textBuilder.toString(), 150, 150, 3, 0x000000, -1);
            textBuilder = null;

            // Print the agent's name.
            textBuilder = new StringBuffer("");
            textBuilder.append(main.agentNames[unitIndex]);
            setLabel(textBuilder.toString(), 165, 165, 3, 0x000000, -1);

            addLabel(main.texts[55].substring(0, main.texts[55].indexOf('\n')), 100, 210, 3, 0x000000, -1);
            addLabel(main.texts[55].substring(main.texts[55].indexOf('\n'), main.texts[55].length()), 100, 225, 3, 0x000000, -1);
        }

        // Draw the cash.
        textBuilder.delete(0, 127);
        textBuilder.append(main.texts[51]);
        textBuilder.append("    ");
        textBuilder.append(main.cash);

        addLabel(textBuilder.toString(), 100, 270, 3, 0x000000, -1);

        // Draw the "AGENT X OF N" text.
        textBuilder.delete(0, textBuilder.length());
        // Centred with the 4-pixels-per-character estimate: a 12-character string on a 240-wide
        // display gives x (240 - 48) >> 1 = 96.
        textBuilder.append(main.texts[23]).append(" ").append(unitIndex + 1).append(" OF ").append(main.agentCount);
        addLabel(textBuilder.toString(), main.getScreenWidth() - textBuilder.length() * 4 >> 1, 5, 3, 0x000000, -1);

        addLabel(main.texts[40], 4, main.getScreenHeight() - 15, 3, 0x000000, -1);
        addLabel(main.texts[8], main.getScreenWidth() - 40, main.getScreenHeight() - 15, 3, 0x000000, -1);

        // Labels are rebuilt and fully redrawn on every call after the first second, which keeps
        // cash and agent values current.
        needsRedraw = true;
    }

    //=========================================================================
    // Purpose: Renders the laboratory interface
    //=========================================================================
    private void paintLab(Graphics g)
    {
        // The lab background is fully repainted on every paint: the grid, the agent sprite, the
        // grey title bar with its two sprites, then the animated panels.
        g.setClip(0, 0, 240, 320);
        needsInit = true;

        drawGrid(g, 0, 20, main.getScreenWidth(), main.getScreenHeight() - 21);

        main.sprites.setClip(0, 0, main.getScreenWidth(), main.getScreenHeight() - 25);
        main.sprites.drawSprite(g, main.sprites.imageIds[4], 0, 68);

        // Title bar.
        g.setColor(0x5B5B5B);
        g.setClip(0, 0, main.getScreenWidth(), 20);
        g.fillRect(0, 0, main.getScreenWidth(), 20);
        main.sprites.drawSprite(g, main.sprites.imageIds[5], 5, 1);
        main.sprites.drawSprite(g, main.sprites.imageIds[6], main.getScreenWidth() - 5 - 8, 1);

        // Opening animation: up to 400 ms the highlight and description panels widen around their
        // centres by elapsed / 10 on each side. Until 1000 ms the description panel then grows
        // down one pixel per 16 ms and is 47 pixels tall at 1 s, before it settles at 110.
        if (elapsed <= 1000)
        {
            if (elapsed <= 400)
            {
                // Widen the panels.
                int barWidth = elapsed / 10;
                if (tabIndex < 4)
                    drawPanel(g, 137 - barWidth, 21 + 20 * tabIndex + 23, 10 + barWidth * 2, 15);
                drawPanel(g, 112 - barWidth + 32, 145, 50 + barWidth * 2, 10);
                return;
            }

            // Then grow the description panel downwards.
            int barLength = (elapsed - 400) / 16;
            if (tabIndex < 4)
                drawPanel(g, 97, 21 + 20 * tabIndex + 23, 125, 15);
            drawPanel(g, 97, 145, 140, 10 + barLength);
            return;
        }

        // The highlight for tab t is at y 44 + 20 t, one pixel above its stat label; the agent
        // page highlights the caption at the top instead.
        if (tabIndex < 4)
            drawPanel(g, 97, 21 + 20 * tabIndex + 23, 125, 15);
        else
            drawPanel(g, 82, 3, 130, 15);

        drawPanel(g, 97, 145, 140, 110);

        g.setClip(0, 0, 240, 320);
    }

    //=========================================================================
    // Purpose: Updates the armory
    //=========================================================================
    private void updateArmory()
    {
        // The first second belongs to paintArmory's opening animation, and keys are ignored until
        // then.
        if (elapsed <= 1000)
        {
            needsRedraw = true;
            return;
        }

        if (main.isKeyPressed(4096))
        {
            helpText = "more equipment will\n" +
                "become available in\n" +
                "later missions. You can\n" +
                "only buy as much as \n" +
                "your asset can carry\n" +
                "and only one of each\n" +
                "firearm.";
        }
        else if (main.isKeyPressed(1024))
        {
            setScreen(SCREEN_COMMAND, true);
        }
        else if (main.isKeyPressed(2))
        {
            // Move up the list, scrolling or wrapping to the end.
            listCursor--;
            // Ten rows are visible. Leaving the top row scrolls the list up, and at the very top
            // the cursor jumps to the last item: with 14 items that gives listOffset 4 and
            // listCursor 9, which is item 13.
            if (listCursor < 0)
            {
                listCursor = 0;
                if (listOffset > 0)
                {
                    listOffset--;
                }
                else
                {
                    listCursor = itemCount - 1;
                    if (listCursor >= 10)
                    {
                        listOffset = listCursor - 9;
                        listCursor = 9;
                    }
                }
            }
            dirtyMenu = true;
        }
        else if (main.isKeyPressed(128))
        {
            // Move down the list, scrolling or wrapping to the start.
            listCursor++;
            // Passing the last item wraps to the top; otherwise going past row 9 scrolls by one
            // and keeps the cursor on row 9.
            if (listOffset + listCursor >= itemCount)
            {
                listOffset = 0;
                listCursor = 0;
            }
            else if (listCursor >= 10)
            {
                listOffset++;
                listCursor--;
                dirtyMenu = true;
            }
            dirtyMenu = true;
        }
        else if (main.isKeyPressed(16))
        {
            // Buy the selected item.
            byte itemId = itemIds[listOffset + listCursor];
            // Checks run in this order: the agent's item count against maxItems, the price against
            // cash, then the new total weight against the agent's strength. Each failure shows a
            // timed message and buys nothing.
            if (main.agentItemCount[unitIndex] >= main.maxItems)
            {
                text = "Item Limit Reached";
                textTimer = 1000;
            }
            else if (main.cash < main.itemPrice[itemId])
            {
                text = main.texts[69];
                textTimer = 1000;
            }
            else if (weightTotal + main.itemWeight[itemId] > main.agentStrength[unitIndex])
            {
                text = main.texts[70];
                textTimer = 1000;
            }
            else
            {
                boolean owned = false;

                // Only one of each firearm and grenade; items 15 to 17 count as one.
                if (main.itemKind[itemId] == 2 || main.itemKind[itemId] == 0)
                {
                    // Kinds 0 and 2 are limited to one per agent, and ids 15, 16 and 17 block one
                    // another, so owning 16 refuses 15.
                    for (int i = 0; i < main.agentItemCount[unitIndex]; i++)
                    {
                        if (main.agentItems[unitIndex][i] == (short) itemId)
                        {
                            owned = true;
                            text = "Can only buy 1";
                            textTimer = 1000;
                            break;
                        }
                        if ((itemId == 15 || itemId == 16 || itemId == 17)
                                && (main.agentItems[unitIndex][i] == 15 || main.agentItems[unitIndex][i] == 16
                                        || main.agentItems[unitIndex][i] == 17))
                        {
                            owned = true;
                            text = "Can only buy 1";
                            textTimer = 1000;
                            break;
                        }
                    }
                }
                if (!owned)
                {
                    // The item goes to the end of the agent's list. The row count, cash and
                    // carried weight are updated together, so the labels stay consistent without a
                    // full list rebuild.
                    main.agentItems[unitIndex][main.agentItemCount[unitIndex]] = (short) itemId;
                    main.agentItemCount[unitIndex]++;

                    itemCounts[listOffset + listCursor]++;
                    main.cash -= main.itemPrice[itemId];

                    weightTotal += main.itemWeight[itemId];
                    dirtyMenu = true;
                }
            }
        }
        else if (main.isKeyPressed(8))
        {
            unitIndex--;
            if (unitIndex < 0)
            {
                unitIndex = main.agentCount - 1;
            }
            listChanged = true;
            dirtyMenu = true;
            needsInit = true;
        }
        else if (main.isKeyPressed(32))
        {
            // With Settings.rightKeyCyclesAgents set, key 32 changes agent instead of selling.
            if (Settings.rightKeyCyclesAgents)
            {
                unitIndex++;
                if (unitIndex >= main.agentCount)
                {
                    unitIndex = 0;
                }
                listChanged = true;
                dirtyMenu = true;
                needsInit = true;
                return;
            }
            // Sell the selected item for half its price.
            if (itemCounts[listOffset + listCursor] <= 0)
            {
                text = "Nothing to sell";
                textTimer = 1000;
            }
            else
            {
                // Selling refunds half the price rounded down, so 75 gives 37, and removeItem
                // drops the first matching entry from the agent's list.
                byte itemId = itemIds[listOffset + listCursor];
                itemCounts[listOffset + listCursor]--;

                weightTotal -= main.itemWeight[itemId];
                main.cash += main.itemPrice[itemId] / 2;
                removeItem(unitIndex, itemId);
                dirtyMenu = true;
            }
        }
        else if (!main.isKeyPressed(512) && !main.isKeyPressed(8192))
        {
            // Keys 512 and 8192 select the next agent and 2048 the previous one. Unlike key 8 they
            // do not set needsInit, so the title bar and grid are not repainted.
            if (main.isKeyPressed(2048))
            {
                unitIndex--;
                if (unitIndex < 0)
                {
                    unitIndex = main.agentCount - 1;
                }
                listChanged = true;
                dirtyMenu = true;
            }
        }
        else
        {
            unitIndex++;
            if (unitIndex >= main.agentCount)
            {
                unitIndex = 0;
            }
            listChanged = true;
            dirtyMenu = true;
        }

        // Rebuild the list of unlocked items and the agent's counts.
        if (listChanged)
        {
            // The row arrays are sized once for all item types, which is enough even when every
            // type is unlocked.
            if (itemIds == null)
            {
                itemIds = new byte[main.itemTypeCount];
                itemCounts = new byte[main.itemTypeCount];
            }

            itemCount = 0;
            weightTotal = 0;
            // An item type is listed when its unlock level is at most the current level. Its count
            // is the number of matching entries in the agent's inventory, each adding its weight,
            // so weightTotal only covers listed types.
            for (int i = 0; i < main.itemTypeCount; i++)
            {
                if (main.itemUnlockLevel[i] <= main.level)
                {
                    itemIds[itemCount] = (byte) i;
                    itemCounts[itemCount] = 0;

                    for (int j = 0; j < main.agentItemCount[unitIndex]; j++)
                    {
                        if (main.agentItems[unitIndex][j] == i)
                        {
                            ++itemCounts[itemCount];
                            weightTotal += main.itemWeight[i];
                        }
                    }
                    itemCount++;
                }
            }
        }

        // Labels are rebuilt only when something changed, since the screen is not redrawn every
        // frame here.
        if (dirtyMenu)
        {
            clearLabels();

            addLabel("MENU", main.getScreenWidth() - 40, main.getScreenHeight() - 15, 3, 0x000000, -1);
            addLabel(main.texts[40], 5, main.getScreenHeight() - 15, 3, 0x000000, -1);

            addLabel(main.texts[27].substring(0, main.texts[27].indexOf('\n')), 130, 200, 3, 0x000000, -1);
            addLabel(main.texts[27].substring(main.texts[27].indexOf('\n')), 130, 215, 3, 0x000000, -1);

            // Display info about the selected item.
            byte itemId = itemIds[listOffset + listCursor];
            // Detail rows depend on the item kind. Kind 0 shows damage range, range, the three
            // fire modes, magazine, weight and price; kind 2 shows damage range, weight and price;
            // kind 3 one value, weight and price; kind 1 damage range, range, weight and price.
            if (main.itemKind[itemId] == 0)
            {
                // Firearm.
                textBuilder.delete(0, 127);
                textBuilder.append(main.texts[47]);
                textBuilder.append(main.itemMinValue[itemId]);
                textBuilder.append("-");
                textBuilder.append(main.itemMaxValue[itemId]);
                addLabel(textBuilder.toString(), 10, 113, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[48]);
                textBuilder.append(main.itemRange[itemId]);
                addLabel(textBuilder.toString(), 10, 128, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");

                // Burst accuracy and cost.
                textBuilder.append(main.texts[46]);
                textBuilder.append(":");
                // A fire mode with an AP cost of zero is shown as n/a; otherwise the row shows
                // accuracy in percent and AP cost, for example 60% 12A.
                if (main.burstCost[itemId] > 0)
                {
                    textBuilder.append(main.burstAccuracy[itemId]);
                    textBuilder.append("% ");
                    textBuilder.append(main.burstCost[itemId]);
                    textBuilder.append("A\n");
                    addLabel(textBuilder.toString(), 10, 143, 3, 0x000000, -1);
                    textBuilder = null;
                    textBuilder = new StringBuffer("");
                }
                else
                {
                    textBuilder.append(" n/a\n");
                    addLabel(textBuilder.toString(), 10, 143, 3, 0x000000, -1);
                    textBuilder = null;
                    textBuilder = new StringBuffer("");
                }

                // Snap shot accuracy and cost.
                textBuilder.append(main.texts[45]);
                textBuilder.append(":");
                if (main.snapCost[itemId] > 0)
                {
                    textBuilder.append(main.snapAccuracy[itemId]);
                    textBuilder.append("% ");
                    textBuilder.append(main.snapCost[itemId]);
                    textBuilder.append("A\n");
                    addLabel(textBuilder.toString(), 10, 158, 3, 0x000000, -1);
                    textBuilder = null;
                    textBuilder = new StringBuffer("");
                }
                else
                {
                    textBuilder.append(" n/a\n");
                    addLabel(textBuilder.toString(), 10, 158, 3, 0x000000, -1);
                    textBuilder = null;
                    textBuilder = new StringBuffer("");
                }

                // Aimed shot accuracy and cost.
                textBuilder.append(main.texts[44]);
                textBuilder.append(":");
                if (main.aimedCost[itemId] > 0)
                {
                    textBuilder.append(main.aimedAccuracy[itemId]);
                    textBuilder.append("% ");
                    textBuilder.append(main.aimedCost[itemId]);
                    textBuilder.append("A\n");
                    addLabel(textBuilder.toString(), 10, 173, 3, 0x000000, -1);
                    textBuilder = null;
                    textBuilder = new StringBuffer("");
                }
                else
                {
                    textBuilder.append(" n/a\n");
                    addLabel(textBuilder.toString(), 10, 173, 3, 0x000000, -1);
                    textBuilder = null;
                    textBuilder = new StringBuffer("");
                }

                textBuilder.append(main.texts[49]);
                textBuilder.append(main.magazineSize[itemId]);
                addLabel(textBuilder.toString(), 10, 188, 3, 0x000000, -1); // Magazine size
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[63]);
                textBuilder.append(main.itemWeight[itemId]);
                addLabel(textBuilder.toString(), 10, 203, 3, 0x000000, -1); // Weight
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[50]);
                textBuilder.append(main.itemPrice[itemId]);
                addLabel(textBuilder.toString(), 10, 218, 3, 0x000000, -1); // Cost
                textBuilder = null;
                textBuilder = new StringBuffer("");
            }
            else if (main.itemKind[itemId] == 2)
            {
                textBuilder.delete(0, 127);
                textBuilder.append(main.texts[47]);
                textBuilder.append(main.itemMinValue[itemId]);
                textBuilder.append("-");
                textBuilder.append(main.itemMaxValue[itemId]);
                addLabel(textBuilder.toString(), 10, 113, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[63]);
                textBuilder.append(main.itemWeight[itemId]);
                addLabel(textBuilder.toString(), 10, 128, 3, 0x000000, -1); // Weight
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[50]);
                textBuilder.append(main.itemPrice[itemId]);
                addLabel(textBuilder.toString(), 10, 143, 3, 0x000000, -1); // Cost
                textBuilder = null;
                textBuilder = new StringBuffer("");
            }
            else if (main.itemKind[itemId] == 3)
            {
                textBuilder.delete(0, 127);
                textBuilder.append(main.texts[47]);
                textBuilder.append(main.itemMinValue[itemId]);
                addLabel(textBuilder.toString(), 10, 113, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[63]);
                textBuilder.append(main.itemWeight[itemId]);
                addLabel(textBuilder.toString(), 10, 128, 3, 0x000000, -1); // Weight
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[50]);
                textBuilder.append(main.itemPrice[itemId]);
                addLabel(textBuilder.toString(), 10, 143, 3, 0x000000, -1); // Cost
                textBuilder = null;
                textBuilder = new StringBuffer("");
            }
            else if (main.itemKind[itemId] == 1)
            {
                textBuilder.delete(0, 127);
                textBuilder.append(main.texts[47]);
                textBuilder.append(main.itemMinValue[itemId]);
                textBuilder.append("-");
                textBuilder.append(main.itemMaxValue[itemId]);
                addLabel(textBuilder.toString(), 10, 113, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[48]);
                textBuilder.append(main.itemRange[itemId]);
                addLabel(textBuilder.toString(), 10, 128, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[63]);
                textBuilder.append(main.itemWeight[itemId]);
                addLabel(textBuilder.toString(), 10, 143, 3, 0x000000, -1); // Weight
                textBuilder = null;
                textBuilder = new StringBuffer("");

                textBuilder.append(main.texts[50]);
                textBuilder.append(main.itemPrice[itemId]);
                addLabel(textBuilder.toString(), 10, 158, 3, 0x000000, -1); // Cost
                textBuilder = null;
                textBuilder = new StringBuffer("");
            }

            // Carried weight of the selected agent.
            textBuilder.delete(0, 127);
            textBuilder.append(main.texts[52]);
            textBuilder.append(' ');
            textBuilder.append(weightTotal);
            textBuilder.append('/');
            textBuilder.append(main.agentStrength[unitIndex]);
            addLabel(textBuilder.toString(), 120, 250, 3, 0x000000, -1);
            textBuilder = null;
            textBuilder = new StringBuffer("");

            // Cash.
            textBuilder.append(main.texts[51]);
            textBuilder.append("   ");
            textBuilder.append(main.cash);
            addLabel(textBuilder.toString(), 120, 265, 3, 0x000000, -1);
            textBuilder = null;
            textBuilder = new StringBuffer("");

            // At most 10 list rows are visible.
            textBuilder.delete(0, 127);
            int visibleRows;
            // At most ten rows are shown from listOffset; with 6 items and offset 0, only 6 rows
            // appear.
            if ((visibleRows = itemCount - listOffset) > 10)
            {
                visibleRows = 10;
            }

            // Item names, truncated to 10 characters and to the first line.
            for (int i = listOffset; i < listOffset + visibleRows; i++)
            {
                String name = main.itemNames[itemIds[i]];
                int nameLength = name.length();
                if (nameLength > 10)
                {
                    nameLength = 10;
                }

                // Names are cut at 10 characters or at the first newline, whichever comes first.
                for (int j = 0; j < nameLength && name.charAt(j) != '\n'; j++)
                {
                    textBuilder.append(name.charAt(j));
                }
                addLabel(textBuilder.toString(), 130, 47 + (i - listOffset) * 15, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");
            }

            // Number owned next to the item names.
            textBuilder.delete(0, 127);
            for (int i = listOffset; i < listOffset + visibleRows; i++)
            {
                textBuilder.append(itemCounts[i]);
                addLabel(textBuilder.toString(), 220, 47 + (i - listOffset) * 15, 3, 0x000000, -1);
                textBuilder = null;
                textBuilder = new StringBuffer("");
            }

            // Item name in full, on up to two lines.
            if (main.itemNames[itemId].indexOf('\n') != -1)
            {
                addLabel(main.itemNames[itemId].substring(0, main.itemNames[itemId].indexOf('\n')), 10, 70, 3, 0x000000, -1);
                addLabel(main.itemNames[itemId].substring(main.itemNames[itemId].indexOf('\n')), 10, 85, 3, 0x000000, -1);
            }
            else
            {
                addLabel(main.itemNames[itemId], 10, 70, 3, 0x000000, -1);
            }

            // Draw current agent.
            setLabel(new StringBuffer().append(new String(main.texts[23])).append(" ").append(unitIndex + 1)
                    .append(" OF 4").toString(), 65, 5, 3, 0x000000, -1);
            needsRedraw = true;
        }
    }

    //=========================================================================
    // Purpose: Renders the armory
    //=========================================================================
    private void paintArmory(Graphics g)
    {
        // needsInit comes from setScreen, from key 8 and from closing a popup. Painting the base
        // also sets dirtyMenu and listChanged, so the next update rebuilds the list and labels.
        if (needsInit)
        {
            // Title bar.
            g.setColor(0x5B5B5B);
            g.fillRect(0, 0, 240, 20);
            main.sprites.drawSprite(g, main.sprites.imageIds[5], 5, 1);
            main.sprites.drawSprite(g, main.sprites.imageIds[6], main.getScreenWidth() - 5 - 8, 1);

            drawGrid(g, 0, 20, main.getScreenWidth(), main.getScreenHeight() - 21);
            needsInit = false;

            // Force the menu to update again.
            dirtyMenu = true;
            listChanged = true;
        }

        // Opening animation: up to 500 ms both panels widen by elapsed / 10. Until 1000 ms they
        // then grow down one pixel per 3 ms, and the icon box stops at 24 pixels.
        if (elapsed <= 500)
        {
            int width = elapsed / 10;
            drawPanel(g, 45 - width / 2, 42, 2 + width, 8);
            drawPanel(g, 111 - width + 40 + 30, 42, 4 + width * 2, 8);
            return;
        }
        if (elapsed <= 1000)
        {
            int height = (elapsed - 500) / 3;
            drawPanel(g, 20, 42, 52, height + 8 < 24 ? height + 8 : 24);
            drawPanel(g, 126, 42, 107, height + 8);
            return;
        }

        if (dirtyMenu)
        {
            // List box and the icon box.
            g.setColor(0x5B5B5B);
            drawGrid(g, 0, 20, main.getScreenWidth(), main.getScreenHeight() - 25);
            g.fillRect(0, 0, 240, 20);

            drawPanel(g, 20, 42, 52, 24);
            drawPanel(g, 126, 42, 107, 197);

            // The selected row is filled black at y 45 + 15 row, behind its label at 47 + 15 row.
            if (listCursor < 10)
            {
                g.setColor(0x000000);
                g.fillRect(128, 45 + listCursor * 15, 103, 17);
            }

            byte itemId = itemIds[listOffset + listCursor];

            // Draw icon for this item.
            if (main.itemKind[itemId] == 0)
            {
                // Firearm icons are imageIds[9 + weaponClass], the same sprites the combat weapon
                // box uses.
                main.sprites.drawSprite(g, main.sprites.imageIds[9 + main.weaponClass[itemId]], 46, 54);
            }
            else if (main.itemKind[itemId] == 1)
            {
                main.sprites.drawSprite(g, main.sprites.imageIds[15], 46, 54);
            }
            else if (main.itemKind[itemId] == 2)
            {
                main.sprites.drawSprite(g, main.sprites.imageIds[17], 46, 54);
            }
            else if (main.itemKind[itemId] == 3)
            {
                main.sprites.drawSprite(g, main.sprites.imageIds[16], 46, 54);
            }
            dirtyMenu = false;
            g.setColor(0x5B5B5B);
            g.fillRect(0, 0, clipWidth, 20);
        }
    }

    //=========================================================================
    // Purpose: Updates the ending pages
    //=========================================================================
    private void updateEnding()
    {
        // Keys 512, 1024 and 16 turn the page; turning past page 4 returns to the main menu.
        if (main.isKeyPressed(512) || main.isKeyPressed(1024) || main.isKeyPressed(16))
        {
            endingPage++;
            if (endingPage >= 5)
            {
                SpriteBank.collectGarbage();
                setScreen(SCREEN_MENU, true);
                return;
            }
            dirtyMenu = true;
        }
        if (dirtyMenu)
        {
            clearLabels();
            // Page p is a single label holding texts[75 + p].
            addLabel(main.texts[75 + endingPage], 6, 268, 3, 0, -1);
            needsRedraw = true;
        }
    }

    //=========================================================================
    // Purpose: Renders the ending pages
    //=========================================================================
    private void paintEnding(Graphics g)
    {
        // The frame and picture are drawn once per visit; later paints only redraw the bottom text
        // area when the page changes.
        if (needsInit)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 150, clipWidth, 58);
            g.fillRect(0, 0, 32, 150);
            g.fillRect(176, 0, 208, 150);

            main.sprites.drawSprite(g, main.sprites.imageIds[32], 0, 0);

            dirtyMenu = true;
            needsInit = false;
            return;
        }

        if (dirtyMenu)
        {
            // Bottom text area and the "next" arrow.
            g.setColor(0);
            g.fillRect(0, 262, clipWidth, 58);
            main.sprites.drawSprite(g, main.sprites.imageIds[8], 2, clipHeight - 6);
            dirtyMenu = false;
        }
    }

    //=========================================================================
    // Purpose: Updates the command center
    //=========================================================================
    private void updateCommandCenter()
    {
        // The first 600 ms are left to the opening animation in paintCommandCenter.
        if (this.elapsed < 600)
        {
            needsRedraw = true;
            return;
        }

        // On the first visit of a new campaign the help popup opens once; the return ends the
        // call, so no key is handled in the same frame.
        if (briefed && !helpShown && this.elapsed > 600)
        {
            helpText = "This is the command\n" +
                "center.  This is the\n" +
                "starting point of each\n" +
                "and every mission.\n" +
                "To display in-game help\n" +
                "at any time please\n" +
                "press 0.";
            helpShown = true;
            return;
        }

        if (main.isKeyPressed(4096))
        {
            // Help text for the selected quadrant.
            switch (commandIndex)
            {
                case 0:
                    helpText = "Laboratory\n" +
                        "From here you are able\n" +
                        "to upgrade the abilities\n" +
                        "of your assets. Each\n" +
                        "ability is explained\n" +
                        "further when it is\n" +
                        "highlighted.";
                    break;
                case 1:
                    helpText = "Armory\n" +
                        "Visit the armory to\n" +
                        "equip your assets with\n" +
                        "new items and weapons.\n" +
                        "more equipment will\n" +
                        "become available in\n" +
                        "later missions.";
                    break;
                case 2:
                    helpText = "Briefing\n" +
                        "Choose this option\n" +
                        "if you want to review\n" +
                        "your mission objectives.\n" +
                        "Press the left soft\n" +
                        "key during the brief\n" +
                        "to immediately go back.";
                    break;
                case 3:
                    helpText = "Start Op\n" +
                        "once you are ready\n" +
                        "Select this option to\n" +
                        "bring your operatives\n" +
                        "to the dropoff point\n" +
                        "and begin the mission.\n" +
                        "Good luck.";
                    break;
                default:
                    break;
            }
        }
        else if (main.isKeyPressed(128))
        {
            // Keys 128 and 2 step through 0 to 3 in order, going down the left column and then on
            // to the right one. Keys 8 and 32 subtract or add 2, which switches column on the same
            // row, so 1 becomes 3.
            commandIndex++;
            if (commandIndex == 4)
            {
                commandIndex = 0;
            }
            dirtyMenu = true;
        }
        else if (main.isKeyPressed(8))
        {
            commandIndex -= 2;
            if (commandIndex < 0)
            {
                commandIndex += 4;
            }
            dirtyMenu = true;
        }
        else if (main.isKeyPressed(32))
        {
            commandIndex += 2;
            if (commandIndex >= 4)
            {
                commandIndex -= 4;
            }
            dirtyMenu = true;
        }
        else if (main.isKeyPressed(2))
        {
            commandIndex--;
            if (commandIndex == -1)
            {
                commandIndex = 3;
            }
            dirtyMenu = true;
        }
        else if (!main.isKeyPressed(16) && !main.isKeyPressed(512))
        {
            // Key 1024 saves and returns to the main menu; keys 16 and 512 open the selected
            // quadrant's screen.
            if (main.isKeyPressed(1024))
            {
                main.saveGame();
                setScreen(SCREEN_MENU, true);
            }
        }
        else
        {
            switch (commandIndex)
            {
                case 0:
                    setScreen(SCREEN_LAB, true);
                    break;
                case 1:
                    setScreen(SCREEN_ARMORY, true);
                    break;
                case 2:
                    setScreen(SCREEN_TYPING, true);
                    break;
                case 3:
                    setScreen(SCREEN_COMBAT, true);
                    // Starting an operation clears objectiveShown, so the objective prompt appears
                    // in combat.
                    objectiveShown = false;
                    break;
                default:
                    break;
            }
            playSelectSound();
        }

        if (dirtyMenu)
        {
            clearLabels();
            StringBuffer buffer = new StringBuffer("Command Center");
            addLabel(buffer.toString(), (main.getScreenWidth() >> 1) - 50, 6, 3, 0, -1);
            buffer.delete(0, buffer.length());

            // Centers of the four quadrants.
            int left = main.getScreenWidth() >> 2;
            int top = main.getScreenHeight() >> 2;
            int right = main.getScreenWidth() * 3 >> 2;
            int bottom = main.getScreenHeight() * 3 >> 2;

            buffer.append(main.texts[25]);
            int x = left - (buffer.length() * 4 >> 1);
            addLabel(buffer.toString(), x - 20, top - 3, 3, 0, -1);
            buffer.delete(0, buffer.length());

            buffer.append(main.texts[24]);
            x = left - (buffer.length() * 4 >> 1);
            addLabel(buffer.toString(), x - 20, bottom - 3, 3, 0, -1);
            buffer.delete(0, buffer.length());

            buffer.append(main.texts[68]);
            x = right - (buffer.length() * 4 >> 1);
            addLabel(buffer.toString(), x - 10, top - 3, 3, 0, -1);
            buffer.delete(0, buffer.length());

            buffer.append(main.texts[29]);
            x = right - (buffer.length() * 4 >> 1);
            addLabel(buffer.toString(), x - 10, bottom - 3, 3, 0, -1);
            buffer.delete(0, buffer.length());

            buffer.append(main.texts[51]);
            buffer.append(main.cash);
            x = main.getScreenWidth() - buffer.length() * 4 >> 1;
            addLabel(buffer.toString(), x - 30, bottom + 20, 3, 0, -1);

            addLabel(main.texts[9], 6, main.getScreenHeight() - 15, 3, 0, -1);
            addLabel(main.texts[5], clipWidth - 40, main.getScreenHeight() - 15, 3, 0, -1);
            needsRedraw = true;
        }
    }

    //=========================================================================
    // Purpose: Renders the command center
    //=========================================================================
    private void paintCommandCenter(Graphics g)
    {
        int width = main.getScreenWidth();
        int height = main.getScreenHeight();

        // Every call repaints the title bar, the grid below it and the centre sprite; paint only
        // calls this method when needsRedraw is set.
        g.setColor(0x5B5B5B);
        g.setClip(0, 0, width, 20);
        g.fillRect(0, 0, width, 20);

        // The first paint of a visit blacks out the bottom strip and sets dirtyMenu, so the
        // connector is drawn once the opening animation is over.
        if (needsInit)
        {
            g.setColor(0);
            g.fillRect(0, 295, 240, 25);

            needsInit = false;

            // Force the menu to update again.
            dirtyMenu = true;
        }

        int offsetX = -28;
        int offsetY = 0;
        int centerWidth = width >> 1;
        int centerHeight = height >> 1;

        drawGrid(g, 0, 20, width, height - 25);

        main.sprites.drawSprite(g, main.sprites.imageIds[29], main.getScreenWidth() >> 1, main.getScreenHeight() >> 1);

        // During the first 500 ms only the growing selection panel is drawn, centred on the
        // quadrant; its width is elapsed / 9 + 2, which is 57 pixels at 500 ms.
        if (elapsed <= 500)
        {
            // Grow the selection panel at the selected quadrant.
            switch (commandIndex)
            {
                case 0:
                    offsetX = -28 + (width >> 2);
                    offsetY = height >> 2;
                    break;

                case 1:
                    offsetX = -28 + (width >> 2);
                    offsetY = height * 3 >> 2;
                    break;

                case 2:
                    offsetX = -28 + (width * 3 >> 2);
                    offsetY = height >> 2;
                    break;

                case 3:
                    offsetX = -28 + (width * 3 >> 2);
                    offsetY = height * 3 >> 2;
                    break;

                default:
                    break;
            }

            int tempwidth = elapsed / 9;

            drawPanel(g, offsetX + 28 - (tempwidth >> 1), offsetY, 2 + tempwidth, 15);
            return;
        }

        // Once settled, a connector runs from the selected quadrant to the centre sprite: on 240
        // by 320, option 0 goes from (46, 84) down to (46, 132) and across to (95, 132).
        if (dirtyMenu)
        {
            g.setClip(0, 10, width, height - 21);
            g.setColor(0x23FF01);

            // Connect the selected option to the center icon.
            switch (commandIndex)
            {
                case 0:
                    offsetX = -28 + (width >> 2);
                    offsetY = height >> 2;
                    g.drawLine(offsetX + 14, offsetY + 4, offsetX + 14, centerHeight - 28);
                    g.drawLine(offsetX + 14, centerHeight - 28, centerWidth - 25, centerHeight - 28);
                    break;

                case 1:
                    offsetX = -28 + (width >> 2);
                    offsetY = height * 3 >> 2;
                    g.drawLine(offsetX + 14, offsetY, offsetX + 14, centerHeight + 28);
                    g.drawLine(offsetX + 14, centerHeight + 28, centerWidth - 25, centerHeight + 28);
                    break;

                case 2:
                    offsetX = -28 + (width * 3 >> 2);
                    offsetY = height >> 2;
                    g.drawLine(offsetX + 42, offsetY + 4, offsetX + 42, centerHeight + 2);
                    g.drawLine(offsetX + 42, centerHeight + 2, centerWidth + 25, centerHeight + 2);
                    break;

                case 3:
                    offsetX = -28 + (width * 3 >> 2);
                    offsetY = height * 3 >> 2;
                    g.drawLine(offsetX + 42, offsetY, offsetX + 42, centerHeight + 6);
                    g.drawLine(offsetX + 42, centerHeight + 6, centerWidth, centerHeight + 6);
                    break;

                default:
                    break;
            }

            // Panel around the selected caption, at (12, 75) and 101 by 19 for option 0.
            drawPanel(g, offsetX - 20, offsetY - 5, 101, 19);
            dirtyMenu = false;
        }
    }

    //=========================================================================
    // Purpose: Fills the option list of a combat menu
    //=========================================================================
    private void setTabOrCommand(int newMenuKind)
    {
        // Each call starts the new list at its first row and asks updateCombat to rebuild the
        // labels. Option values are AP costs that confirmAction checks against the unit's AP in
        // stats[10], and lists of kinds 1 to 4 end with a back row, texts[42].
        pageStart = 0;
        cursorPos = 0;
        dirtyState = true;
        menuKind = newMenuKind;

        Unit currentUnit = main.battle.units[main.battle.activeUnit];

        switch (newMenuKind)
        {
            case 0: // top level
                optionCount = 5;
                optionValues[0] = 1;                  // move
                optionValues[1] = 10;                 // fire
                optionValues[2] = main.config[17];    // item
                // Reload costs config[5 + 2 * weaponClass] of the equipped item, so class 2 uses
                // config[9]; with nothing equipped, stats[5] below 0, the cost is 0.
                optionValues[3] = currentUnit.stats[5] >= 0
                        ? main.config[5 + 2 * main.weaponClass[currentUnit.stats[5]]] : 0; // reload
                optionValues[4] = main.config[4];     // switch
                optionLabels[0] = main.texts[30];
                optionLabels[1] = main.texts[35];
                // Labels carry their cost in parentheses, so a cost of 50 appends (50).
                optionLabels[2] = main.texts[36] + '(' + optionValues[2] + ')';
                optionLabels[3] = main.texts[39] + '(' + optionValues[3] + ')';
                optionLabels[4] = main.texts[64] + '(' + optionValues[4] + ')';
                break;

            case 1: // move
                optionCount = 4;
                // Walk and strafe both list getMoveCost(10), and turn lists getMoveCost(4).
                optionValues[0] = currentUnit.getMoveCost(10);
                optionValues[1] = currentUnit.getMoveCost(10);
                optionValues[2] = currentUnit.getMoveCost(4);
                optionValues[3] = 0;
                optionLabels[0] = main.texts[31] + '(' + optionValues[0] + ')';
                optionLabels[1] = main.texts[33] + '(' + optionValues[1] + ')';
                optionLabels[2] = main.texts[34] + '(' + optionValues[2] + ')';
                optionLabels[3] = main.texts[42];
                break;

            case 2: // fire
                optionCount = 4;
                // The three fire modes take their costs from the unit; a cost of 0 marks a mode
                // that is shown disabled and refused in confirmAction.
                optionValues[0] = currentUnit.getFireCost(0);
                optionValues[1] = currentUnit.getFireCost(1);
                optionValues[2] = currentUnit.getFireCost(2);
                optionValues[3] = 0;
                optionLabels[0] = main.texts[46] + '(' + optionValues[0] + ')';
                optionLabels[1] = main.texts[45] + '(' + optionValues[1] + ')';
                optionLabels[2] = main.texts[44] + '(' + optionValues[2] + ')';
                optionLabels[3] = main.texts[42];
                break;

            case 3: // item
            {
                itemListCount = 0;
                int agent = main.battle.activeUnit;
                // List the usable items of the current agent.
                for (int j = 0; j < main.agentItemCount[agent]; j++)
                {
                    // Only kinds 1 and 3 can be used from this menu. Each costs config[17] AP and
                    // keeps its item id in itemIndexes, and names are cut at the first newline.
                    short itemId = main.agentItems[agent][j];
                    if (main.itemKind[itemId] == 1 || main.itemKind[itemId] == 3)
                    {
                        optionValues[itemListCount] = main.config[17];
                        optionLabels[itemListCount] = main.itemNames[itemId];
                        itemIndexes[itemListCount] = itemId;
                        int newline;
                        if ((newline = optionLabels[itemListCount].indexOf('\n')) > 0)
                            optionLabels[itemListCount] = new String(optionLabels[itemListCount].substring(0, newline));
                        itemListCount++;
                    }
                }
                // The back row follows the items, so optionCount is the item count plus one.
                optionLabels[itemListCount] = main.texts[42];
                optionValues[itemListCount] = 0;
                optionCount = itemListCount + 1;
                return;
            }

            case 4: // weapon
            {
                // optionCount is the number of weapons, and the equipped one is skipped, so when
                // it is among them the listed weapons fill every row but the last, which becomes
                // the back row. With three weapons and slot 1 equipped, rows 0 and 1 hold slots 0
                // and 2 and row 2 is back.
                optionCount = currentUnit.weapons != null ? currentUnit.weapons.length : 0;
                int slot = 0;

                System.out.println(optionCount);

                // Only list weapons that are not currently in use.
                for (int j = 0; j < optionCount; j++)
                {
                    if (currentUnit.stats[5] != (main.battle.units[main.battle.activeUnit].weapons[j] & 0xFF))
                    {
                        optionLabels[slot] = main.itemNames[main.battle.units[main.battle.activeUnit].weapons[j] & 0xFF];
                        int newline;
                        if ((newline = optionLabels[slot].indexOf('\n')) > 0)
                            optionLabels[slot] = new String(optionLabels[slot].substring(0, newline));
                        optionValues[slot] = main.config[4];
                        slot++;
                    }
                }
                optionLabels[optionCount - 1] = main.texts[42];
                optionValues[optionCount - 1] = 0;
                break;
            }

            case 5: // options menu
                optionCount = 3;
                optionValues[0] = 0;
                optionValues[1] = 0;
                optionValues[2] = 0;
                optionLabels[0] = main.texts[40];
                optionLabels[1] = main.texts[41];
                optionLabels[2] = main.texts[43];
                break;

            default:
                return;
        }
    }

    //=========================================================================
    // Purpose: Execute menu options
    //=========================================================================
    private void confirmAction()
    {
        // The AP check applies to every menu: options rows cost 0 and always pass, and other rows
        // need at least their listed cost.
        Unit currentUnit = main.battle.units[main.battle.activeUnit];
        if (currentUnit.stats[10] < optionValues[pageStart + cursorPos])
        {
            text = "Not enough AP";
            textTimer = 1000;
            playDenySound();
            return;
        }
        // Fire modes that cost nothing are unavailable.
        if (menuKind == 2 && pageStart + cursorPos < 3 && optionValues[pageStart + cursorPos] == 0)
        {
            playDenySound();
            return;
        }

        switch (menuKind)
        {
            case 0: // top level
                switch (pageStart + cursorPos)
                {
                    case 0:
                        setTabOrCommand(1);
                        break;

                    case 1:
                    {
                        // Fire needs an equipped weapon, ammunition and at least one enemy that
                        // canTarget accepts; only then does the fire menu open.
                        if (currentUnit.stats[5] < 0)
                        {
                            text = "No weapon equipped";
                            textTimer = 1000;
                            playDenySound();
                            return;
                        }
                        if (false == main.battle.units[main.battle.activeUnit].hasAmmo())
                        {
                            playDenySound();
                            text = main.texts[72];
                            textTimer = 1000;
                            return;
                        }

                        if (-1 == targetIndex)
                        {
                            targetIndex = 0;
                        }

                        // Find a target in range.
                        int count = 0;
                        // The search tries up to enemyCount indices from targetIndex, wrapping to
                        // 0, and gives up with texts[74] when none can be targeted.
                        if (!currentUnit.canTarget(targetIndex))
                        {
                            do
                            {
                                if (targetIndex >= main.battle.enemyCount)
                                {
                                    targetIndex = 0;
                                }
                                if (count >= main.battle.enemyCount)
                                {
                                    text = main.texts[74];
                                    textTimer = 1000;
                                    playDenySound();
                                    return;
                                }
                                count++;
                            } while (!currentUnit.canTarget(targetIndex++));
                        }

                        main.battle.selectTarget();
                        setTabOrCommand(2);
                        break;
                    }

                    case 2:
                    {
                        int agent = main.battle.activeUnit;
                        itemListCount = 0;
                        // Usable items are counted the same way setTabOrCommand lists them, so an
                        // empty item menu is never opened.
                        for (int i = 0; i < main.agentItemCount[agent]; i++)
                        {
                            short itemId = main.agentItems[agent][i];
                            if (main.itemKind[itemId] == 1 || main.itemKind[itemId] == 3)
                            {
                                itemListCount++;
                            }
                        }
                        if (itemListCount <= 0)
                        {
                            text = "No items";
                            textTimer = 1000;
                            playDenySound();
                            return;
                        }
                        setTabOrCommand(3);
                        break;
                    }

                    case 3:
                    {
                        if (currentUnit.stats[5] < 0)
                        {
                            text = "No weapon to reload";
                            textTimer = 1000;
                            playDenySound();
                            return;
                        }
                        // Weapon entries: bits 24-31 reload cost, 16-23 clips, 8-15 rounds, 0-7 item id.
                        short selectedWeaponSlot = currentUnit.stats[11];
                        int clips;
                        // Reload needs a spare clip and a magazine below its size. The entry
                        // 0x0A021E05 is item 5 with 30 rounds, 2 clips and reload cost 10; with a
                        // magazine size of 40, reloading leaves 1 clip and 40 rounds and costs 10
                        // AP.
                        if ((clips = (currentUnit.weapons[selectedWeaponSlot] & 0x00FF0000) >> 16) > 0)
                        {
                            if ((currentUnit.weapons[selectedWeaponSlot] & 0x0000FF00) >> 8 <
                                    main.magazineSize[currentUnit.weapons[selectedWeaponSlot] & 0x000000FF])
                            {
                                short ap;
                                // AP left after paying the reload cost; a negative result refuses
                                // with texts[73].
                                if ((ap = (short) (currentUnit.stats[10] - ((currentUnit.weapons[selectedWeaponSlot] & 0xFF000000) >> 24))) >= 0)
                                {
                                    currentUnit.stats[10] = ap;
                                    // Use up one clip and fill the magazine.
                                    currentUnit.weapons[selectedWeaponSlot] =
                                        currentUnit.weapons[selectedWeaponSlot] & 0xFF00FFFF | clips - 1 << 16;
                                    // The second write replaces the rounds byte with the magazine
                                    // size of the item in the low byte.
                                    currentUnit.weapons[selectedWeaponSlot] =
                                        currentUnit.weapons[selectedWeaponSlot] & 0xFFFF00FF
                                        | main.magazineSize[currentUnit.weapons[selectedWeaponSlot] & 0xFF] << 8;
                                    // A reload closes the action menu and asks the battle to
                                    // redraw so the new counts show.
                                    actionMenuOpen = false;
                                    main.battle.needsRedraw = true;
                                    break;
                                }
                                text = main.texts[73];
                                textTimer = 1000;
                                playDenySound();
                                return;
                            }
                            // A spare clip with a full magazine ends here, and no spare clip ends
                            // in the else below; both fall through to the shared timer and deny
                            // sound.
                            text = "Ammo already full";
                        }
                        else
                        {
                            text = main.texts[72];
                        }
                        textTimer = 1000;
                        playDenySound();
                        break;
                    }

                    case 4: // Weapon
                        // Switching weapon needs at least two weapons.
                        if (currentUnit.weapons != null && currentUnit.weapons.length > 1)
                        {
                            setTabOrCommand(4);
                            break;
                        }
                        text = "No other weapon";
                        textTimer = 1000;
                        playDenySound();
                        break;

                    default:
                        break;
                }
                break;

            case 1: // move
                switch (pageStart + cursorPos)
                {
                    case 0: // Walk
                    case 1: // Strafe
                    case 2: // Turn
                        // Rows 0, 1 and 2 become pendingAction 1, 2 and 3; whatever the row, the
                        // list returns to the top level afterwards.
                        pendingAction = 1 + (pageStart + cursorPos);
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        main.battle.needsRedraw = true;
                        dirtyState = true;
                        break;
                    default:
                        break;
                }
                setTabOrCommand(0);
                break;

            case 2: // fire
                switch (pageStart + cursorPos)
                {
                    case 0: // Burst
                        // Each fire mode pays its AP first, closes both menus, sets pendingAction
                        // 4 and passes its mode number, 0, 1 or 2, to fire.
                        currentUnit.stats[10] -= optionValues[pageStart + cursorPos];
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        main.battle.needsRedraw = true;
                        pendingAction = 4;
                        currentUnit.fire(0);
                        main.battle.targeting = false;
                        break;
                    case 1: // Snap
                        currentUnit.stats[10] -= optionValues[pageStart + cursorPos];
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        main.battle.needsRedraw = true;
                        pendingAction = 4;
                        currentUnit.fire(1);
                        main.battle.targeting = false;
                        break;
                    case 2: // Aimed
                        currentUnit.stats[10] -= optionValues[pageStart + cursorPos];
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        main.battle.needsRedraw = true;
                        pendingAction = 4;
                        currentUnit.fire(2);
                        main.battle.targeting = false;
                        break;
                    case 3:
                        // Go back to the top level menu.
                        setTabOrCommand(0);
                        main.battle.resetCamera(true);
                        break;
                    default:
                        break;
                }
                break;

            case 3: // item
            {
                // The last row is the back entry.
                if (pageStart + cursorPos == optionCount - 1)
                {
                    setTabOrCommand(0);
                    break;
                }
                short item = itemIndexes[pageStart + cursorPos];

                if (main.itemKind[item] == 1) // throwable
                {
                    // A throw starts only while the unit's state is neither 5 nor 6; otherwise the
                    // call returns before the final dirtyState update.
                    if (main.battle.units[main.battle.activeUnit].state != 6 && main.battle.units[main.battle.activeUnit].state != 5)
                    {
                        // Start aiming at the unit's own tile.
                        currentUnit.stats[7] = (short) (currentUnit.x / main.battle.tileWidth << 8
                                | currentUnit.y / main.battle.tileHeight);
                        // stats[7], set just above, packs the unit's tile with x in the high byte
                        // and y in the low byte: a unit at (64, 48) with 16-pixel tiles gives 4 <<
                        // 8 | 3 = 1027.
                        pendingAction = 5;
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        main.battle.needsRedraw = true;
                        break;
                    }
                    return;
                }
                if (main.itemKind[item] == 3) // healing item
                {
                    // Healing costs config[17] AP and adds the item's minimum value to stats[9],
                    // capped at stats[4]: 40 health, a value of 25 and a cap of 50 end at 50.
                    currentUnit.stats[10] -= main.config[17];
                    currentUnit.stats[9] += main.itemMinValue[item];
                    // Do not heal above the maximum.
                    if (currentUnit.stats[9] > currentUnit.stats[4])
                    {
                        currentUnit.stats[9] = currentUnit.stats[4];
                    }
                    removeItem(main.battle.activeUnit, item);
                    playSelectSound();
                    setTabOrCommand(0);
                }
                break;
            }

            case 4: // weapon
                if (pageStart + cursorPos == optionCount - 1)
                {
                    setTabOrCommand(0);
                    break;
                }
                // The chosen row is kept before setTabOrCommand resets the cursor.
                int row = pageStart + cursorPos;
                setTabOrCommand(0);
                // The list skips the equipped weapon's slot, so later entries are shifted by one.
                if (row < currentUnit.stats[11])
                {
                    // Rows below the equipped slot map straight to their slot and later rows to
                    // the next slot, which undoes the skip made when the list was built.
                    currentUnit.stats[5] = (short) (currentUnit.weapons[row] & 0xFF);
                    currentUnit.stats[11] = (short) row;
                }
                else
                {
                    currentUnit.stats[5] = (short) (currentUnit.weapons[row + 1] & 0xFF);
                    currentUnit.stats[11] = (short) (row + 1);
                }
                // The switch costs config[4] AP, the value shown on the top level row.
                currentUnit.stats[10] -= main.config[4];
                dirtyState = true;
                break;

            case 5: // options menu
                switch (pageStart + cursorPos)
                {
                    case 0: // Next Agent
                        // Next Agent runs the same switchAgent as key 8192 and closes the options
                        // menu.
                        switchAgent(true);
                        turnMenuOpen = false;
                        dirtyState = true;
                        break;

                    case 1: // End Turn
                        actionMenuOpen = false;
                        turnMenuOpen = false;
                        // End Turn passes control to the battle with both menus closed.
                        main.battle.endTurn();
                        main.battle.needsRedraw = true;
                        break;

                    case 2: // Abort Op
                        // Abort only opens a prompt; update reads the key that dismisses it.
                        awaitingAbort = true;
                        promptText = " - Aborting operation -\n" +
                            "  right softkey to quit\n" +
                            "any other key to cancel";
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        dirtyState = true;
    }

    //=========================================================================
    // Purpose: Updates the combat screen and its menus
    //=========================================================================
    private void updateCombat()
    {
        // Show the mission objective once.
        if (!objectiveShown)
        {
            objectiveShown = true;
            // Objectives 1 to 3 each have a prompt; any other value shows none but still counts as
            // shown.
            switch (main.battle.objective)
            {
                case 1:
                    promptText = "     -- Objective --\n\n  Eliminate all enemies";
                    break;
                case 2:
                    promptText = "     -- Objective --\n\n  Retrieve mission item";
                    break;
                case 3:
                    promptText = "     -- Objective --\n\nAssassinate all targets";
                    break;
                default:
                    break;
            }
        }

        if (needsInit)
        {
            // First pass after entering combat: the battle starts taking input and the top level
            // list is prepared, although neither menu is open yet.
            main.battle.acceptingInput = true;
            setTabOrCommand(0);
            needsInit = false;
            dirtyState = true;
        }

        // Keys are only handled during the player's phase.
        if (main.battle.phase == 0)
        {
            // Three rows are visible. Moving up past the top row scrolls, and from the very top
            // the cursor jumps to the last option: with 5 options pageStart becomes 2 and
            // cursorPos 2; with 2 options pageStart would be -1, so it becomes 0 with cursorPos 1.
            if (main.isKeyPressed(2))
            {
                // Scrolling up through the menu.
                cursorPos--;
                if (cursorPos < 0)
                {
                    cursorPos = 0;
                    if (pageStart > 0)
                    {
                        pageStart--;
                    }
                    else
                    {
                        pageStart = optionCount - 3;
                        cursorPos = 2;
                        if (pageStart < 0)
                        {
                            pageStart = 0;
                            cursorPos = optionCount - 1;
                        }
                    }
                }
            }
            else if (main.isKeyPressed(128))
            {
                // Scrolling down through the menu.
                cursorPos++;
                // Moving down past row 2 scrolls by one, and passing the last option wraps to the
                // top.
                if (cursorPos > 2)
                {
                    cursorPos--;
                    pageStart++;
                }
                if (pageStart + cursorPos >= optionCount)
                {
                    cursorPos = 0;
                    pageStart = 0;
                }
            }
            else if (main.isKeyPressed(512))
            {
                if (main.battle.phase != 0)
                {
                    return;
                }
                Unit currentUnit = main.battle.units[main.battle.activeUnit];
                // A pending dismissal takes this press.
                if (waitingDismiss)
                {
                    waitingDismiss = !waitingDismiss;
                    return;
                }
                // Menus respond only while the active unit's state is 0. Key 512 confirms in the
                // action menu, closes the options menu, or opens the action menu at the top level.
                if (currentUnit.state == 0)
                {
                    if (actionMenuOpen)
                    {
                        confirmAction();
                    }
                    else if (turnMenuOpen)
                    {
                        menuKind = 6;
                        turnMenuOpen = false;
                    }
                    else if (!turnMenuOpen)
                    {
                        setTabOrCommand(0);
                        actionMenuOpen = true;
                    }
                    main.battle.needsRedraw = true;
                    dirtyState = true;
                }
            }
            else if (main.isKeyPressed(1024))
            {
                if (main.battle.phase != 0)
                {
                    return;
                }
                Unit currentUnit = main.battle.units[main.battle.activeUnit];
                if (currentUnit.state == 0)
                {
                    // Key 1024 mirrors key 512: it confirms in the options menu, opens the options
                    // menu when no menu is open, and closes the action menu and calls resetCamera.
                    if (turnMenuOpen)
                    {
                        confirmAction();
                    }
                    else if (!actionMenuOpen)
                    {
                        setTabOrCommand(5);
                        turnMenuOpen = true;
                    }
                    else
                    {
                        menuKind = 6;
                        actionMenuOpen = !actionMenuOpen;
                        main.battle.resetCamera(true);
                    }
                    main.battle.needsRedraw = true;
                    dirtyState = true;
                }
            }
            else if (main.isKeyPressed(16))
            {
                Unit currentUnit = main.battle.units[main.battle.activeUnit];
                if (waitingDismiss)
                {
                    waitingDismiss = !waitingDismiss;
                    return;
                }
                // With no menu open, key 16 is the fire hotkey: it makes the same weapon,
                // ammunition and target checks as the Fire row, then opens the fire menu directly.
                // With a menu open it confirms the highlighted row.
                if (!actionMenuOpen && !turnMenuOpen)
                {
                    // Hotkey: go straight to the fire menu.
                    if (currentUnit.state == 0)
                    {
                        if (currentUnit.stats[5] < 0)
                        {
                            text = "No weapon equipped";
                            textTimer = 1000;
                            playDenySound();
                            return;
                        }
                        if (false == main.battle.units[main.battle.activeUnit].hasAmmo())
                        {
                            playDenySound();
                            text = main.texts[72];
                            textTimer = 1000;
                            return;
                        }

                        if (-1 == targetIndex)
                        {
                            targetIndex = 0;
                        }

                        int count = 0;
                        if (!currentUnit.canTarget(targetIndex))
                        {
                            do
                            {
                                if (targetIndex >= main.battle.enemyCount)
                                {
                                    targetIndex = 0;
                                }
                                if (count >= main.battle.enemyCount)
                                {
                                    text = main.texts[74];
                                    textTimer = 1000;
                                    playDenySound();
                                    return;
                                }
                                count++;
                            } while (!currentUnit.canTarget(targetIndex++));
                        }

                        main.battle.selectTarget();
                        setTabOrCommand(2);
                        actionMenuOpen = true;
                        return;
                    }
                }
                else
                {
                    confirmAction();
                }
            }
            else if (main.isKeyPressed(8))
            {
                // Previous target.
                if (menuKind == 2 && actionMenuOpen)
                {
                    // Target cycling works only while the fire menu is open in the action panel.
                    cycleTarget(false, main.battle.units[main.battle.activeUnit]);
                }
            }
            else if (main.isKeyPressed(32))
            {
                // Next target.
                if (menuKind == 2 && actionMenuOpen)
                {
                    cycleTarget(true, main.battle.units[main.battle.activeUnit]);
                }
            }
            else if (main.isKeyPressed(4096))
            {
                // Help for the selected option.
                switch (menuKind)
                {
                    // Help depends on the menu and row: some rows set promptText and others
                    // helpText, and on the top level with the action menu closed the general
                    // movement help is shown.
                    case 0:
                        if (actionMenuOpen)
                        {
                            switch (pageStart + cursorPos)
                            {
                                case 0:
                                    promptText = "Move\n" +
                                        "Choose this option to\n" +
                                        "change your move mode.";
                                    break;

                                case 1:
                                    helpText = "Fire\n" +
                                        "Attack enemy in range.\n" +
                                        "After selecting fire\n" +
                                        "press left and right to\n" +
                                        "change targets.\n\n" +
                                        "Hotkey - 5 or action.";
                                    break;

                                case 2:
                                    promptText = "Items (50 AP)\n" +
                                        "Use a grenade or\n" +
                                        "a repair module.";
                                    break;

                                case 3:
                                    // Costs in the help text come from optionValues, so they match
                                    // the listed values.
                                    promptText = new StringBuffer().append("Reload (").append(optionValues[3])
                                        .append(" AP)\nReload your current\nfirearm.").toString();
                                    break;

                                case 4:
                                    promptText = "Weapon (50 AP)\n" +
                                        "Equip a different\n" +
                                        "firearm.";
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }
                        helpText = "To move your character\n" +
                            "use the numpad or the\n" +
                            "direction buttons.\n" +
                            "Press the soft keys to\n" +
                            "bring up the menus.\n" +
                            "For more info on a,\n" +
                            "command just press 0.";
                        break;

                    case 1: // move
                        switch (pageStart + cursorPos)
                        {
                            case 0:
                                helpText = "Walk\n" +
                                    "The asset will turn\n" +
                                    "while moving. 10 AP is\n" +
                                    "spent during each move\n" +
                                    "with an additional 4 AP\n" +
                                    "when turning. diagonal\n" +
                                    "moves cost 14 AP.";
                                break;

                            case 1:
                                helpText = "Strafe\n" +
                                    "Strafing will make\n" +
                                    "the asset move without\n" +
                                    "consuming AP to turn.\n" +
                                    "Moving will cost less\n" +
                                    "AP but you may not see\n" +
                                    "all enemies in the area.";
                                break;

                            case 2:
                                helpText = "Turn\n" +
                                    "Button presses will \n" +
                                    "make the asset face\n" +
                                    "in the desired direction\n" +
                                    "without walking.  This\n" +
                                    "is useful for scouting\n" +
                                    "areas near the asset.";
                                break;

                            default:
                                break;
                        }
                        break;

                    case 2: // fire
                        switch (pageStart + cursorPos)
                        {
                            case 0:
                                helpText = new StringBuffer().append("Burst (").append(optionValues[0])
                                    .append(" AP)\nMultiple low accuracy\n" +
                                        "shots.  The number of\n" +
                                        "actual shots fired is\n" +
                                        "dependent on the\n" +
                                        "equipped weapon. Watch\n" +
                                        "your ammo.").toString();
                                break;

                            case 1:
                                helpText = new StringBuffer().append("Snap (").append(optionValues[1])
                                    .append(" AP)\nA standard single shot.\n" +
                                        "Has lower accuracy\n" +
                                        "than an aimed shot but\n" +
                                        "consumes less AP. Has\n" +
                                        "higher accuracy than a\n" +
                                        "burst shot.").toString();
                                break;

                            case 2:
                                helpText = new StringBuffer().append("Aimed (").append(optionValues[2])
                                    .append(" AP)\nA high accuracy single\n" +
                                        "shot.  This attack will\n" +
                                        "significantly consume\n" +
                                        "more AP than the other\n" +
                                        "modes but will have a\n" +
                                        "high probability to hit.").toString();
                                break;

                            default:
                                break;
                        }
                        break;

                    case 5: // options menu
                        if (turnMenuOpen)
                        {
                            switch (pageStart + cursorPos)
                            {
                                case 0:
                                    promptText = "Next Agent\n" +
                                        "Control the next asset.\n" +
                                        "Hotkey - star or pound.";
                                    break;

                                case 1:
                                    promptText = "End Turn\n" +
                                        "Choosing this option\n" +
                                        "ends the current turn.";
                                    break;

                                case 2:
                                    promptText = "Abort Op\n" +
                                        "Quit the game and\n" +
                                        "go back to main menu.";
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // While the battle is busy, agent switching and the label rebuild below wait; the menu
        // keys above are still read.
        if (main.battle.busy)
        {
            return;
        }

        if (main.isKeyPressed(8192))
        {
            // Agents can only be changed while the current one is idle.
            if (main.battle.phase == 0 && !actionMenuOpen && !turnMenuOpen && pendingAction != 5
                    && main.battle.units[main.battle.activeUnit].state == 0)
            {
                // Switching agents needs the player phase, no open menu, no throw being aimed and
                // an idle unit; 8192 goes forward and 2048 back.
                switchAgent(true);
                dirtyState = true;
                main.battle.needsRedraw = true;
            }
        }
        if (main.isKeyPressed(2048))
        {
            if (main.battle.phase == 0 && !actionMenuOpen && !turnMenuOpen && pendingAction != 5
                    && main.battle.units[main.battle.activeUnit].state == 0)
            {
                switchAgent(false);
                dirtyState = true;
                main.battle.needsRedraw = true;
            }
            dirtyState = true;
        }

        if (actionMenuOpen || turnMenuOpen)
        {
            // An open menu rebuilds the labels every frame, which keeps the highlight and costs
            // current.
            dirtyState = true;
        }

        // Update the menu labels.
        if (dirtyState && false == missionLostPending)
        {
            // Labels are rebuilt from scratch; after a mission loss they are left as they are, so
            // the lost banner below stays.
            clearLabels();

            StringBuffer buffer = new StringBuffer("");

            // With no menu shown, or the options menu open outside the player phase, the strip
            // shows a status line: the enemy interrupt text in phase 3, the turn counter in phase
            // 1 with no pending action, or the throw hint while aiming.
            if (!actionMenuOpen && (!turnMenuOpen || 0 != main.battle.phase))
            {
                if (main.battle.phase == 3)
                {
                    turnMenuOpen = false;
                    actionMenuOpen = false;
                    StringBuffer tempStr = new StringBuffer("Enemy Interrupt");
                    // Centred assuming 8 pixels per character: 15 characters on 240 give x 60.
                    int textWidth = main.getScreenWidth() - tempStr.length() * 8 >> 1;
                    addLabel(tempStr.toString(), textWidth, 274, 3, 0, -1);
                }
                else if (pendingAction == 0 && main.battle.phase == 1)
                {
                    StringBuffer tempStr = new StringBuffer(main.texts[66]).append("\t").append(turnNumber)
                            .append("/").append(turnsLeft);
                    int textWidth = main.getScreenWidth() - tempStr.length() * 8 >> 1;
                    addLabel(tempStr.toString(), textWidth, 274, 3, 0, -1);
                }
                else if (pendingAction == 5)
                {
                    String tempStr = "Press 5 or Left Softkey";
                    addLabel(tempStr, 120 - (7 * tempStr.length() >> 1), 270, 3, 0, -1);
                }
            }
            else
            {
                Unit currentUnit = main.battle.units[main.battle.activeUnit];
                // Action menu rows sit at x 8 and options menu rows at x 155.
                int xPos = 0;
                if (actionMenuOpen)
                {
                    xPos = 8;
                }
                else if (turnMenuOpen)
                {
                    xPos = 155;
                }

                // Print the three visible options; unavailable ones use the disabled style.
                for (int indx = 0; indx < 3; indx++)
                {
                    // Rows are at y 252, 267 and 282 (row + 112), inside the menu panel that
                    // paintCombatStatus draws at y 252.
                    int row = indx * 15 + 20 + 120;
                    if (pageStart + indx < optionCount)
                    {
                        // Kind 3 is available and kind 4 disabled; a row is disabled when its AP
                        // cost exceeds stats[10]. Some rows add conditions: Items needs a usable
                        // item, Weapon two weapons, a fire mode a non-zero cost, Fire a weapon and
                        // a target, Reload a weapon, a spare clip and a magazine that is not full.
                        if (menuKind == 0 && pageStart + indx == 2) // Items
                        {
                            int agent = main.battle.activeUnit;
                            int count = 0;
                            for (int j = 0; j < main.agentItemCount[agent]; j++)
                            {
                                short itemId = main.agentItems[agent][j];
                                if (main.itemKind[itemId] == 1 || main.itemKind[itemId] == 3)
                                {
                                    count++;
                                }
                            }
                            if (count <= 0)
                            {
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112, 4, 0, -1);
                            }
                            else
                            {
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112,
                                        optionValues[pageStart + indx] <= currentUnit.stats[10] ? 3 : 4, 0, -1);
                            }
                        }
                        else if (menuKind == 0 && pageStart + indx == 4) // Weapon
                        {
                            if (currentUnit.weapons == null || currentUnit.weapons.length < 2)
                            {
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112, 4, 0, -1);
                            }
                            else
                            {
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112,
                                        optionValues[pageStart + indx] <= currentUnit.stats[10] ? 3 : 4, 0, -1);
                            }
                        }
                        else if (menuKind == 2 && pageStart + indx < 3) // Fire modes
                        {
                            if (optionValues[pageStart + indx] == 0)
                            {
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112, 4, 0, -1);
                            }
                            else
                            {
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112,
                                        optionValues[pageStart + indx] <= currentUnit.stats[10] ? 3 : 4, 0, -1);
                            }
                        }
                        else if (menuKind == 0 && pageStart + indx == 1) // Fire
                        {
                            if (currentUnit.stats[5] >= 0)
                            {
                                // Check whether any target is in range.
                                int count = 0;
                                int target = 0;
                                boolean found = true;
                                // Same search as the Fire action but with a local index, so
                                // targetIndex is not changed while labels are built.
                                if (!currentUnit.canTarget(0))
                                {
                                    do
                                    {
                                        if (target >= main.battle.enemyCount)
                                        {
                                            target = 0;
                                        }
                                        if (count >= main.battle.enemyCount)
                                        {
                                            found = false;
                                            break;
                                        }
                                        count++;
                                    } while (!currentUnit.canTarget(target++));
                                }
                                if (found)
                                {
                                    buffer.delete(0, buffer.length());
                                    buffer.append(optionLabels[pageStart + indx]);
                                    addLabel(buffer.toString(), xPos, row + 112,
                                            optionValues[pageStart + indx] <= currentUnit.stats[10] ? 3 : 4, 0, -1);
                                }
                                else
                                {
                                    buffer.delete(0, buffer.length());
                                    buffer.append(optionLabels[pageStart + indx]);
                                    addLabel(buffer.toString(), xPos, row + 112, 4, 0, -1);
                                }
                                continue;
                            }
                            buffer.delete(0, buffer.length());
                            buffer.append(optionLabels[pageStart + indx]);
                            addLabel(buffer.toString(), xPos, row + 112, 4, 0, -1);
                        }
                        else if (menuKind == 0 && pageStart + indx == 3) // Reload
                        {
                            short selectedWeaponSlot = currentUnit.stats[11];
                            if (currentUnit.stats[5] < 0
                                    || (currentUnit.weapons[selectedWeaponSlot] & 0x00FF0000) >> 16 <= 0)
                            {
                                // No weapon or no clips left.
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112, 4, 0, -1);
                            }
                            else if ((currentUnit.weapons[selectedWeaponSlot] & 0x0000FF00) >> 8
                                    < main.magazineSize[currentUnit.weapons[selectedWeaponSlot] & 0x000000FF])
                            {
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112,
                                        optionValues[pageStart + indx] <= currentUnit.stats[10] ? 3 : 4, 0, -1);
                            }
                            else
                            {
                                // Magazine already full.
                                buffer.delete(0, buffer.length());
                                buffer.append(optionLabels[pageStart + indx]);
                                addLabel(buffer.toString(), xPos, row + 112, 4, 0, -1);
                            }
                        }
                        else
                        {
                            buffer.delete(0, buffer.length());
                            buffer.append(optionLabels[pageStart + indx]);
                            addLabel(buffer.toString(), xPos, row + 112,
                                    optionValues[pageStart + indx] <= currentUnit.stats[10] ? 3 : 4, 0, -1);
                        }
                    }
                }
            }

            // Soft key captions and ammunition appear only in phases 0 and 2; which soft key
            // selects depends on which menu is open.
            if (main.battle.phase == 0 || main.battle.phase == 2)
            {
                // Soft key captions.
                if (!actionMenuOpen && !turnMenuOpen && pendingAction != 5)
                {
                    StringBuffer tempStr = new StringBuffer(main.texts[23]);
                    tempStr.append(main.battle.activeUnit + 1);
                    addLabel(tempStr.toString(), 15, 305, 3, 0, -1);

                    tempStr.delete(0, tempStr.length());
                    tempStr.append(main.texts[8]);
                    addLabel(tempStr.toString(), 182, 305, 3, 0, -1);
                }
                else if (turnMenuOpen)
                {
                    addLabel("Cancel", 6, 305, 3, 0, -1);
                    addLabel("Select", 184, 305, 3, 0, -1);
                }
                else
                {
                    addLabel("Select", 6, 305, 3, 0, -1);
                    addLabel("Cancel", 184, 305, 3, 0, -1);
                }

                Unit currentUnit = main.battle.units[main.battle.activeUnit];
                int ammoVal = 0, clipVal = 0;

                if (currentUnit.stats[5] >= 0)
                {
                    // The ammunition label shows rounds/clips from the selected weapon slot, such
                    // as 30/2; with nothing equipped it reads 0/0.
                    ammoVal = (currentUnit.weapons[currentUnit.stats[11]] & 0x0000FF00) >> 8;
                    clipVal = (currentUnit.weapons[currentUnit.stats[11]] & 0x00FF0000) >> 16;
                }

                if (pendingAction != 5)
                {
                    addLabel(new StringBuffer().append(ammoVal).append("/").append(clipVal).toString(),
                            122, 147, 1, 0, -1);
                }
            }
            this.needsRedraw = true;
        }

        // Mission result banners.
        if (missionWonPending)
        {
            needsRedraw = true;
            // Banners are centred with 4 pixels per character.
            int i = main.getScreenWidth() - main.texts[21].length() * 4 >> 1;
            addLabel(main.texts[21], i, -(clipY / 2), 3, 0, -1);
            // elapsed was reset by startEndFade, so the banner shows for 2 s. A win on the last
            // level goes to the ending; otherwise the level advances, the reward is paid and the
            // game is saved before the next briefing.
            if (elapsed > 2000)
            {
                int nextScreen;
                if (main.level == main.levelCount - 1) // Last mission
                {
                    nextScreen = SCREEN_ENDING;
                }
                else
                {
                    main.level++;
                    main.cash += main.battle.reward;
                    main.saveGame();
                    nextScreen = SCREEN_TYPING;
                }
                setScreen(nextScreen, true);
                missionWonPending = false;
            }
            return;
        }
        if (missionLostPending)
        {
            needsRedraw = true;
            int i = main.getScreenWidth() - main.texts[22].length() * 4 >> 1;
            addLabel(main.texts[22], i, -(clipY / 2), 3, 0, -1);
            if (elapsed > 2000)
            {
                // A loss goes back to the main menu without saving.
                setScreen(SCREEN_MENU, true);
                missionLostPending = false;
            }
        }
    }

    //=========================================================================
    // Purpose: Renders the combat status bar and menus
    //=========================================================================
    private void paintCombatStatus(Graphics g)
    {
        // With the combat clip starting at y 150, top is 172, so the black area starts at y 274
        // and the grey bar at 266, where the white line is drawn.
        int top = clipY + 22;

        // Black background.
        g.setColor(0);
        g.setClip(clipX, top + 112 - 10, 240, 50);
        g.fillRect(clipX, top + 112 - 10, 240, 50);

        g.setColor(0x3D3D3D);
        g.setClip(clipX, top - 8 + 112 - 10, 240, 31);
        g.fillRect(clipX, top - 8 + 112 - 10, 240, 31);

        g.setClip(0, 262, 240, 25);
        g.setColor(0xFFFFFF);
        g.drawLine(0, 266, 240, 266);

        main.sprites.drawSprite(g, main.sprites.imageIds[19], 32, 160);

        // The weapon box, health and AP are drawn only in phases 0 and 2 and not while a throw is
        // aimed.
        if ((main.battle.phase == 0 || main.battle.phase == 2) && pendingAction != 5)
        {
            main.sprites.drawSprite(g, main.sprites.imageIds[31], 103, 142);
            main.sprites.drawSprite(g, main.sprites.imageIds[31], 106, 142);
            main.sprites.drawSprite(g, main.sprites.imageIds[31], 109, 142);

            // Health and AP icons.
            main.sprites.drawSprite(g, main.sprites.imageIds[20], 12, 128);
            main.sprites.drawSprite(g, main.sprites.imageIds[21], 214, 124);

            Unit currentAgent = main.battle.units[main.battle.activeUnit];

            // Weapon box.
            drawPanel(g, 106, top + 2 + 112 - 10, 27, 14);
            if (currentAgent.stats[5] >= 0)
            {
                main.sprites.drawSprite(g, main.sprites.imageIds[9 + main.weaponClass[currentAgent.stats[5]]], 120, 131);
            }

            // Health and AP values.
            g.setClip(clipX, top - 8 + 112, 240, 31);
            g.setColor(0x00FF00);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // Health is drawn on the left and AP on the right. Each is hidden while the menu that
            // would overlap it is open: the action panel covers x 0 to 104 and the options panel x
            // 144 to 238.
            if (!actionMenuOpen)
            {
                g.drawString("" + main.battle.units[main.battle.activeUnit].stats[9], 25,
                        top + 15 + 115 - 10, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (!turnMenuOpen)
            {
                g.drawString("" + main.battle.units[main.battle.activeUnit].stats[10], 209,
                        top + 15 + 115 - 10, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        if (actionMenuOpen || turnMenuOpen)
        {
            if (actionMenuOpen)
            {
                drawPanel(g, 0, 252, 105, 50);
                // The highlight is at y 254 + 15 cursorPos, two pixels below the top of the row
                // label at 252 + 15 cursorPos.
                drawPanel(g, 2, top + cursorPos * 15 + 112 - 30, 92, 15);
            }
            else if (turnMenuOpen)
            {
                drawPanel(g, 144, 252, 95, 50);
                drawPanel(g, 146, top + cursorPos * 15 + 112 - 30, 91, 15);
            }

            // Scroll arrows.
            if (actionMenuOpen)
            {
                // Scroll arrows appear only for the action menu: up when rows are hidden above,
                // down when more than three rows remain from pageStart.
                if (pageStart > 0)
                    main.sprites.drawSprite(g, main.sprites.imageIds[7], 95, 108);

                if (pageStart + 3 < optionCount)
                    main.sprites.drawSprite(g, main.sprites.imageIds[8], 95, 142);
            }
        }

        if (!actionMenuOpen && !turnMenuOpen && (main.battle.phase == 0 || main.battle.phase == 2) && pendingAction != 5)
        {
            main.sprites.drawSprite(g, main.sprites.imageIds[8], 0, 159);
            main.sprites.drawSprite(g, main.sprites.imageIds[8], 232, 159);
        }
    }

    //=========================================================================
    // Purpose: Updates popups and the current screen.
    //=========================================================================
    public final void update()
    {
        // elapsed counts milliseconds of frame time since the last screen switch or banner start.
        elapsed += (int) main.getFrameTime();

        if (text != null)
        {
            // The timed message counts down by frame time. Expiry clears it and forces redraws,
            // and the lab and armory rebuild their screens because the box covered them.
            textTimer = (int) (textTimer - main.getFrameTime());
            if (textTimer < 0)
            {
                text = null;
                if (main.battle != null)
                {
                    main.battle.needsRedraw = true;
                }
                needsRedraw = true;
                if (screen == SCREEN_ARMORY || screen == SCREEN_LAB)
                {
                    dirtyMenu = true;
                    needsInit = true;
                }
            }
            else
            {
                // While it shows in combat, the battle view is redrawn every frame so the box
                // stays on top.
                if (screen == SCREEN_COMBAT)
                {
                    main.battle.needsRedraw = true;
                    needsRedraw = true;
                }

                // Any key dismisses the message.
                if (!main.isKeyPressed(32768))
                {
                    return;
                }
                // The dismissing press is used up by zeroing keyState, so the screen update below
                // runs with no key held.
                main.input.keyState = 0;
                text = null;
                if (screen == SCREEN_ARMORY || screen == SCREEN_LAB)
                {
                    dirtyMenu = true;
                    needsInit = true;
                }
            }
        }

        if (helpText != null)
        {
            // In combat the battle keeps updating under the help popup; on other screens the
            // update is held until the popup is dismissed.
            if (screen == SCREEN_COMBAT)
            {
                main.battle.needsRedraw = true;
                needsRedraw = true;
                updateCombat();
            }
            if (!main.isKeyPressed(32768))
            {
                return;
            }
            main.input.keyState = 0;
            helpText = null;
            if (screen == SCREEN_ARMORY || screen == SCREEN_LAB || screen == SCREEN_COMMAND)
            {
                dirtyMenu = true;
                needsInit = true;
            }
        }

        if (promptText != null)
        {
            if (screen == SCREEN_COMBAT)
            {
                main.battle.needsRedraw = true;
                needsRedraw = true;
            }
            if (!main.isKeyPressed(32768))
            {
                return;
            }
            // keyState is cleared only at the end of this block, so the abort check below can
            // still see key 1024 from the dismissing press.
            promptText = null;
            if (screen == SCREEN_ARMORY || screen == SCREEN_LAB || screen == SCREEN_COMMAND)
            {
                dirtyMenu = true;
                needsInit = true;
            }
            // The first prompt dismissed while tipShown is false is followed by the movement tip
            // as a help popup.
            if (!tipShown)
            {
                helpText = "To move your character\n" +
                    "use the numpad or the\n" +
                    "direction buttons.\n" +
                    "Press the soft keys to\n" +
                    "bring up the menus.\n" +
                    "For more info on a,\n" +
                    "command just press 0.";
                tipShown = true;
            }

            if (awaitingAbort)
            {
                // The right soft key confirms the abort.
                if (main.isKeyPressed(1024))
                {
                    setScreen(SCREEN_MENU, true);
                    return;
                }
                awaitingAbort = false;
            }
            main.input.keyState = 0;
        }

        // Only the current screen's update runs; a switch requested during it takes effect in the
        // next paint.
        switch (screen)
        {
            case SCREEN_INTRO:
                updateIntro();
                return;

            case SCREEN_MENU:
                updateMainMenu();
                return;

            case SCREEN_INFO:
                updateInfo();
                return;

            case SCREEN_OPTS:
                updateOptions();
                return;

            case SCREEN_TYPING:
                updateTyping();
                return;

            case SCREEN_ARMORY:
                updateArmory();
                return;

            case SCREEN_LAB:
                updateLab();
                return;

            case SCREEN_COMBAT:
                updateCombat();
                return;

            case SCREEN_COMMAND:
                updateCommandCenter();
                return;

            case SCREEN_ENDING:
                updateEnding();
                break;

            default:
                break;
        }
    }

    //=========================================================================
    // Purpose: Renders the current screen and its labels.
    //=========================================================================
    public final void paint(Graphics g)
    {
        // Screen changes are applied here, before drawing, so the new screen's setup and clip are
        // in place for this paint.
        enterScreen(g);
        // A visible timed message forces a full redraw each frame, because drawText draws it over
        // the screen.
        if (text != null)
        {
            if (screen == SCREEN_COMBAT)
            {
                main.battle.needsRedraw = true;
            }
            needsRedraw = true;
        }
        if (needsRedraw)
        {
            main.sprites.setClip(clipX, clipY, clipWidth, clipHeight);
            switch (screen)
            {
                case SCREEN_INTRO:
                    paintIntro(g);
                    break;
                case SCREEN_MENU:
                    paintMainMenu(g);
                    break;
                case SCREEN_INFO:
                    paintBlank(g);
                    break;
                case SCREEN_OPTS:
                    paintOptions(g);
                    break;
                case SCREEN_TYPING:
                    paintTyping(g);
                    break;
                case SCREEN_ARMORY:
                    paintArmory(g);
                    break;
                case SCREEN_LAB:
                    paintLab(g);
                    break;
                case SCREEN_COMBAT:
                    paintCombatStatus(g);
                    break;
                case SCREEN_COMMAND:
                    paintCommandCenter(g);
                    break;
                case SCREEN_ENDING:
                    paintEnding(g);
                    break;
                default:
                    break;
            }
        }
        // Labels and popups are drawn last, over the screen, and needsRedraw is then cleared so
        // the next frame repaints only what update asks for.
        drawText(g);
        needsRedraw = false;
    }

    //=========================================================================
    // Purpose: Draws a filled panel with bracket-shaped borders
    //=========================================================================
    private static void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        // The clip is set to the panel itself, so callers must set the clip again before drawing
        // elsewhere. Left and right edges run the full height, and top and bottom have only
        // 4-pixel stubs at each corner: a 101-wide panel at x 12 has stubs from 12 to 15 and from
        // 109 to 112.
        g.setClip(x, y, width, height);
        g.setColor(0x114422);
        g.fillRect(x, y, width, height);
        g.setColor(0x2BFF48);
        g.drawLine(x, y, x, y + height - 1);
        g.drawLine(x, y, x + 3, y);
        g.drawLine(x, y + height - 1, x + 3, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x + width - 4, y, x + width - 1, y);
        g.drawLine(x + width - 4, y + height - 1, x + width - 1, y + height - 1);
    }

    //=========================================================================
    // Purpose: Clears the screen below the title bar and draws a 5 pixel grid
    //=========================================================================
    private static void drawGrid(Graphics g, int x, int y, int width, int height)
    {
        // Everything from y 20 down is cleared to black first, whatever the arguments are. Grid
        // lines fall on coordinates divisible by 5, counted from the display origin rather than
        // from x and y, so with y 20 the first horizontal line is at 20.
        g.setColor(0);
        g.fillRect(0, 20, 240, 320);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        g.setColor(0x343434);
        for (int i = x; i < x + width; i++)
        {
            if (i % 5 == 0)
            {
                g.drawLine(i, y, i, y + height);
            }
        }
        for (int i = y; i < y + height; i++)
        {
            if (i % 5 == 0)
            {
                g.drawLine(x, i, x + width, i);
            }
        }
    }

    //=========================================================================
    // Purpose: Removes one item from an agent's inventory
    //=========================================================================
    final void removeItem(int agent, int item)
    {
        // Removes the first entry equal to item by shifting the later entries left and lowering
        // the count; with no match nothing changes.
        for (int i = 0; i < main.agentItemCount[agent]; i++)
        {
            if (main.agentItems[agent][i] == item)
            {
                for (int j = i; j < main.agentItemCount[agent] - 1; j++)
                {
                    main.agentItems[agent][j] = main.agentItems[agent][j + 1];
                }
                main.agentItemCount[agent]--;
                return;
            }
        }
    }

    /**
     * Sound 6, played after refused actions, and only when soundOn is set.
     */
    private void playDenySound()
    {
        if (soundOn)
        {
            main.sprites.playSound(6);
        }
    }

    /**
     * Sound 7, played after confirmed command center and item choices, and only when soundOn is
     * set.
     */
    private void playSelectSound()
    {
        if (soundOn)
        {
            main.sprites.playSound(7);
        }
    }

    //=========================================================================
    // Purpose: Starts the mission won or lost banner
    //=========================================================================
    public final void startEndFade(boolean won)
    {
        // Restarting elapsed times the 2 s banner in updateCombat, and the battle stops taking
        // input while it shows.
        if (won)
        {
            missionWonPending = true;
            main.sprites.playSound(2);
        }
        else
        {
            missionLostPending = true;
            main.sprites.playSound(1);
        }
        elapsed = 0;
        main.battle.acceptingInput = false;
    }

    //=========================================================================
    // Purpose: Switches control to the next or previous agent
    //=========================================================================
    private final void switchAgent(boolean next)
    {
        // After the battle picks the unit, pendingAction 1 and state 0 leave the new unit idle in
        // walk mode.
        if (next)
        {
            main.battle.selectNextUnit();
        }
        else
        {
            main.battle.selectPreviousUnit();
        }

        pendingAction = 1;
        main.battle.units[main.battle.activeUnit].state = 0;
    }

    //=========================================================================
    // Purpose: Cycles to the next or previous target in range
    //=========================================================================
    private final void cycleTarget(boolean rightButton, Unit currentUnit)
    {
        // Starts from the unit's current target in stats[12]; -1 means there is none, and the deny
        // sound plays.
        targetIndex = currentUnit.stats[12];

        // No target selected.
        if (targetIndex == -1)
        {
            playDenySound();
            return;
        }

        // Steps one enemy at a time, wrapping at both ends, until canTarget accepts one: with 4
        // enemies, target 3 and the right button, index 0 is tried first.
        do
        {
            if (rightButton)
            {
                targetIndex++;
                if (targetIndex == main.battle.enemyCount)
                {
                    targetIndex = 0;
                }
            }
            else
            {
                targetIndex--;
                if (targetIndex == -1)
                {
                    targetIndex = main.battle.enemyCount - 1;
                }
            }
        } while (!currentUnit.canTarget(targetIndex));

        main.battle.selectTarget();
    }
}
