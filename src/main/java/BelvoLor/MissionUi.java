/*
 * Runs every non-map screen of the game and the in-mission command bar: intro, main menu, credits,
 * options, briefing text, armory, lab, mission, command center and ending, numbered 0 to 9 in
 * screenState. On each frame the host calls update and then render. update counts down or
 * dismisses the message, help and objective overlays, then runs the current screen's update
 * method. render first applies any screen change queued by setScreen, repaints the screen's
 * background when dirty, and then draws the popup list and overlays. The update methods never
 * draw. They rebuild a pool of up to 16 text popups and set dirty, needsRedraw or listDirty, and
 * the draw methods paint panels and sprites beneath that text.
 */
package BelvoLor;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MissionUi
{

    /**
     * Starts with the clip covering the whole screen and a bold small system font, which
     * drawPopups uses for type 0 popups. setScreen(0, false) only queues the intro; it becomes
     * active when render calls enterScreen, and without a transition nothing is blanked first.
     * fonts stays null until loadFonts runs, so loadFonts must finish before any type 1 or 2 popup
     * is drawn.
     */
    public MissionUi(CMain cMain)
    {
        game = cMain;
        clipX = 0;
        clipWidth = (short)game.getScreenWidth();
        clipY = 0;
        clipHeight = (short)game.getScreenHeight();
        dirty = true;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        timer = 0;
        setScreen(0, false);
    }

    /**
     * Reads the bitmap font table through readByte and readInt. For each font the layout is tag
     * 241, an image index, the first and last character codes, one byte per code from first to
     * last, then tag 238. A glyph byte of 255 becomes -1 (no glyph). Any other byte is an offset
     * added to firstFrameOfImage of that image, giving an absolute sprite frame. For example,
     * first 32 and last 90 give 59 glyph bytes. A wrong tag prints an error and returns false,
     * which leaves the earlier fonts filled and the later ones null.
     */
    public final boolean loadFonts()
        throws IOException
    {
        fontCount = game.readByte();
        fonts = new FontEntry[fontCount];
        for(int fontIdx = 0; fontIdx < fontCount; fontIdx++)
        {
            if(game.readByte() != 241)
            {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }
            fonts[fontIdx] = new FontEntry();
            short imageBase = game.readByte();
            fonts[fontIdx].first = game.readInt();
            fonts[fontIdx].last = game.readInt();
            int glyphCount = (fonts[fontIdx].last - fonts[fontIdx].first) + 1;
            fonts[fontIdx].glyphs = new short[glyphCount];
            for(int glyphIndex = 0; glyphIndex < glyphCount; glyphIndex++)
            {
                short glyph;
                if((glyph = game.readByte()) != 255)
                    fonts[fontIdx].glyphs[glyphIndex] = (short)(game.sprites.firstFrameOfImage[imageBase] + glyph);
                else
                    fonts[fontIdx].glyphs[glyphIndex] = -1;
            }

            if(game.readByte() != 238)
            {
                System.out.println("Error: Font data, system tag does not match.");
                return false;
            }
            // The font image and the next image index are loaded together, and only when the first
            // of them is not yet loaded.
            if(!game.sprites.isImageLoaded(imageBase))
            {
                game.sprites.loadImage(imageBase);
                game.sprites.loadImage(imageBase + 1);
            }
        }

        return true;
    }

    /**
     * Only resets the count. The Popup objects stay in the array and addPopup reuses them, so
     * clearing allocates nothing.
     */
    private void clearPopups()
    {
        popupCount = 0;
    }

    /**
     * Ages timed popups by one step per call. A timer above zero counts down, and the popup is
     * removed when it reaches zero. A timer of zero or below never expires, which is why
     * persistent popups are added with -1. Removal swaps the expired entry with the last live one
     * and shrinks the count without advancing idx, so the swapped-in popup is checked in the same
     * pass. A popup added with timer 1 lasts until the next call.
     */
    private void updatePopups()
    {
        int idx = 0;
        do
        {
            if(idx >= popupCount)
                break;
            if(popups[idx].timer > 0)
            {
                popups[idx].timer--;
                if(popups[idx].timer == 0)
                {
                    if(idx != popupCount - 1)
                    {
                        Object swap = popups[popupCount - 1];
                        popups[popupCount - 1] = popups[idx];
                        popups[idx] = (Popup)swap;
                    }
                    popupCount--;
                } else
                {
                    idx++;
                }
            } else
            {
                idx++;
            }
        } while(true);
    }

    /**
     * Appends a popup, reusing the pooled object in the next slot. With 16 popups live the call is
     * ignored, so a screen that adds too many loses the last ones. The popup starts dirty, so
     * drawPopups paints it even when the screen as a whole is not being redrawn. Coordinates are
     * narrowed to short.
     */
    public final void addPopup(String text, int x, int y, int type, int color, int timer)
    {
        if(popupCount == 16)
        {
            return;
        } else
        {
            int idx = popupCount++;
            if(popups[idx] == null)
                popups[idx] = new Popup();
            popups[idx].dirty = true;
            popups[idx].text = text;
            popups[idx].timer = timer;
            popups[idx].x = (short)x;
            popups[idx].y = (short)y;
            popups[idx].color = color;
            popups[idx].type = type;
            return;
        }
    }

    /**
     * Rewrites the first popup whose text is the same String object and otherwise appends as
     * addPopup does, dropping the call when 16 popups are live. The match uses reference
     * comparison, not content. Passing a String that an existing popup already holds therefore
     * updates that popup in place, while a newly built string always takes a new slot.
     */
    private void upsertPopup(String text, int x, int y, int type, int color, int timer)
    {
        Popup popup = null;
        int index;
        for(index = 0; index < popupCount && (popup = popups[index]).text != text; index++);
        if(index == popupCount)
            if(popupCount == 16)
            {
                return;
            } else
            {
                if(popups[popupCount] == null)
                    popups[popupCount] = new Popup();
                popup = popups[popupCount];
                popupCount++;
            }
        popup.dirty = true;
        popup.text = text;
        popup.timer = timer;
        popup.x = (short)x;
        popup.y = (short)y;
        popup.color = color;
        popup.type = type;
    }

    /**
     * Draws each popup that is itself dirty, or all of them when the screen-wide dirty flag is
     * set, then the three overlay boxes. Type 0 uses the system font and the popup colour, clipped
     * to the current screen's clip. Types 1 and 2 use the bitmap font fonts[0] and pass palette -1
     * or 9 to drawFramePart. A popup of any other type is skipped and keeps its dirty flag. The
     * overlays are drawn on every call whatever the flags, in the order message, objective, help,
     * so help ends up on top.
     */
    private void drawPopups(Graphics graphics)
    {
        graphics.setFont(font);
        for(int idx = 0; idx < popupCount; idx++)
        {
            Popup popup = popups[idx];
            if(!dirty && !popup.dirty)
                continue;
            if(popup.type == 0)
            {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.setColor(popup.color);
                graphics.drawString(popup.text, popup.x, popup.y, Graphics.TOP | Graphics.LEFT);
            } else
            {
                FontEntry face;
                int pal;
                if(popup.type == 1)
                {
                    face = fonts[0];
                    pal = -1;
                } else
                if(popup.type == 2)
                {
                    face = fonts[0];
                    pal = 9;
                } else
                {
                    continue;
                }
                if(face == null)
                    continue;
                // Bitmap layout rules. A newline returns to the popup's x and moves down 7 px. A
                // character with a glyph advances by its frame width plus 1. A space, a code
                // outside first..last, or a glyph of -1 advances 4 px. For example, "AB" with two
                // 5 px glyphs advances 6 + 6 = 12 px.
                int penX = popup.x;
                int penY = popup.y;
                int length = popup.text.length();
                for(int ci = 0; ci < length; ci++)
                {
                    char c = popup.text.charAt(ci);
                    if(c == '\n')
                    {
                        penX = popup.x;
                        penY += 7;
                    } else
                    if(c != ' ' && c >= face.first && c <= face.last)
                    {
                        short frame;
                        if((frame = face.glyphs[c - face.first]) == -1)
                        {
                            penX += 4;
                        } else
                        {
                            game.sprites.drawFramePart(graphics, frame, penX, penY, pal);
                            penX += game.sprites.frameWidth[frame] + 1;
                        }
                    } else
                    {
                        penX += 4;
                    }
                }
            }
            // Cleared only after the popup is drawn, so it is not painted again on later frames
            // unless dirty is set once more.
            popup.dirty = false;
        }

        int screenW = game.getScreenWidth();
        int screenH = game.getScreenHeight();
        // The message box is 92 x 24 and centred on the screen, which on 176 x 208 puts it at (42,
        // 92). The text is centred by counting 4 px per character over the whole string. For a
        // 10-character message penX starts at 42 + ((92 - 40) >> 1) = 68, and each line after a
        // newline restarts at that same x.
        if(popupText != null)
        {
            int penY;
            int penX;
            int boxY;
            int boxX;
            int length = popupText.length();
            // The sprite bank's clip is widened to the whole screen before drawing, since the box
            // may lie outside the current screen's clip, such as the mission strip starting at y
            // 150.
            game.sprites.setClipRect(0, 0, screenW, screenH);
            boxX = screenW - 92 >> 1;
            boxY = screenH - 24 >> 1;
            drawPanel(graphics, boxX, boxY, 92, 24);
            penX = boxX + (92 - popupText.length() * 4 >> 1);
            penY = boxY + 10;
            FontEntry face = fonts[0];
            for(int ci = 0; ci < length; ci++)
                if(popupText.charAt(ci) == '\n')
                {
                    penX = boxX + (92 - popupText.length() * 4 >> 1);
                    penY += 7;
                } else
                if(popupText.charAt(ci) != ' ' && popupText.charAt(ci) >= face.first && popupText.charAt(ci) <= face.last)
                {
                    short frame;
                    if((frame = face.glyphs[popupText.charAt(ci) - face.first]) == -1)
                    {
                        penX += 4;
                    } else
                    {
                        game.sprites.drawFramePart(graphics, frame, penX, penY, -1);
                        penX += game.sprites.frameWidth[frame] + 1;
                    }
                } else
                {
                    penX += 4;
                }

        }
        // On 176 x 208 with a full-width clip the objective panel is 113 x 40 at (29, 37), and its
        // text starts at (39, 47). The panel width comes from clipWidth, while its position comes
        // from screenW.
        if(objectiveText != null)
        {
            int length = objectiveText.length();
            game.sprites.setClipRect(0, 0, screenW, screenH);
            drawPanel(graphics, (screenW >> 2) - 15, (screenH >> 2) - 15, (clipWidth >> 1) + 25, 40);
            int penX = (screenW >> 2) - 5;
            int penY = (screenH >> 2) - 5;
            FontEntry face = fonts[0];
            for(int ci = 0; ci < length; ci++)
                if(objectiveText.charAt(ci) == '\n')
                {
                    penX = (screenW >> 2) - 5;
                    penY += 7;
                } else
                if(objectiveText.charAt(ci) != ' ' && objectiveText.charAt(ci) >= face.first && objectiveText.charAt(ci) <= face.last)
                {
                    short frame;
                    if((frame = face.glyphs[objectiveText.charAt(ci) - face.first]) == -1)
                    {
                        penX += 4;
                    } else
                    {
                        game.sprites.drawFramePart(graphics, frame, penX, penY, -1);
                        penX += game.sprites.frameWidth[frame] + 1;
                    }
                } else
                {
                    penX += 4;
                }

        }
        // The help panel is 63 px tall. On 176 x 208 it is 113 x 63 at (29, 47) with text from
        // (39, 57), so seven 7 px lines end at y 106, inside the bottom edge at 110.
        if(helpText != null)
        {
            int length = helpText.length();
            game.sprites.setClipRect(0, 0, screenW, screenH);
            drawPanel(graphics, (screenW >> 2) - 15, (screenH >> 2) - 5, (screenW >> 1) + 25, 63);
            int penX = (screenW >> 2) - 5;
            int penY = (screenH >> 2) + 5;
            FontEntry face = fonts[0];
            for(int ci = 0; ci < length; ci++)
                if(helpText.charAt(ci) == '\n')
                {
                    penX = (screenW >> 2) - 5;
                    penY += 7;
                } else
                if(helpText.charAt(ci) != ' ' && helpText.charAt(ci) >= face.first && helpText.charAt(ci) <= face.last)
                {
                    short frame;
                    if((frame = face.glyphs[helpText.charAt(ci) - face.first]) == -1)
                    {
                        penX += 4;
                    } else
                    {
                        game.sprites.drawFramePart(graphics, frame, penX, penY, -1);
                        penX += game.sprites.frameWidth[frame] + 1;
                    }
                } else
                {
                    penX += 4;
                }

        }
    }

    /**
     * Only records the request; enterScreen carries it out at the start of the next render. Code
     * after a setScreen call therefore still runs on the old screen for the rest of the update.
     * needsRedraw and dirty make the new screen repaint fully and rebuild its popups. transition
     * decides whether the old screen's area is blanked and its popups dropped first.
     */
    private void setScreen(int screen, boolean transition)
    {
        pendingScreen = screen;
        transitioning = transition;
        needsRedraw = true;
        dirty = true;
    }

    /**
     * Runs at the start of every render and does nothing unless a screen is pending. With a
     * transition it fills the outgoing screen's clip rectangle with colour 0 and drops all popups,
     * using screenState before it is overwritten. It then loads or releases images, sounds and
     * level data for the new screen and installs that screen's clip from the tables. Last, it
     * restarts timer, calls updateFrameTime and clears pendingScreen.
     */
    private void enterScreen(Graphics graphics)
    {
        if(pendingScreen < 0)
            return;
        if(transitioning)
        {
            game.sprites.setClipRect(screenClipX[screenState], screenClipY[screenState], screenClipWidth[screenState], screenClipHeight[screenState]);
            game.sprites.fillClipRect(graphics, 0);
            clearPopups();
        }
        // screenState takes the pending value here, and the clip table lookups after the switch
        // rely on this assignment.
        switch(screenState = pendingScreen)
        {
        case 0:
            game.sprites.loadImage(0);
            game.sprites.loadImage(1);
            game.sprites.playSound(0);
            break;

        // Entering the main menu releases what the mission, briefing and ending screens may hold:
        // images 2, 3 and 11, the effects and the level. It then reloads images 0 and 1.
        case 1:
            game.sprites.unloadImage(11);
            game.sprites.unloadImage(2);
            game.sprites.unloadImage(3);
            game.sprites.releaseEffects();
            game.unloadLevel();
            game.sprites.loadImage(0);
            game.sprites.loadImage(1);
            break;

        case 2:
        case 3:
        case 5:
        case 6:
        default:
            break;

        // Screen 4 (updateTerminal) loads the level for missionLevel, so every visit reloads it,
        // including the briefing chosen again from the command center. totalTurns comes from
        // enemyCount and currentTurn starts at 1.
        case 4:
            game.sprites.unloadImage(0);
            game.sprites.unloadImage(1);
            game.loadLevel(game.missionLevel);
            game.sprites.playSound(3);
            currentTurn = 1;
            totalTurns = game.level.enemyCount;
            break;

        // Before the mission begins, both menus are closed and the campaign is saved and then read
        // back through saveGame and loadGameData.
        case 7:
            game.sprites.unloadImage(2);
            game.sprites.loadEffects();
            actionMenuOpen = false;
            turnMenuOpen = false;
            game.saveGame();
            game.loadGameData();
            break;

        case 8:
            game.sprites.loadImage(2);
            game.sprites.loadImage(3);
            break;

        // endingPage restarts at 0, since updateEnding shows stringTable[75 + endingPage].
        case 9:
            endingPage = 0;
            game.unloadLevel();
            game.sprites.releaseEffects();
            game.sprites.loadImage(11);
            game.sprites.playSound(4);
            break;
        }
        // Each screen draws inside its entry in the screenClipX, screenClipY, screenClipWidth and
        // screenClipHeight tables. The mission screen's entry starts at y 150.
        clipX = screenClipX[screenState];
        clipY = screenClipY[screenState];
        clipWidth = screenClipWidth[screenState];
        clipHeight = screenClipHeight[screenState];
        // timer restarts on every screen entry, and the intro, main menu, lab, armory and
        // command-center animations all measure from this point.
        timer = 0;
        game.updateFrameTime();
        pendingScreen = -1;
    }

    /**
     * Runs a timeline on timer. Four captions show in two overlapping pairs, each for 2000 units:
     * its brightness ramps up, holds at 255, then ramps down over its last 600 units. The two
     * captions of a pair drift 10 px in opposite directions. From 8000 the five main-menu labels
     * type out at one character per 100, with row i starting at 8000 + 300 * i. At timer 10000, or
     * on key 512, 1024 or 16, it moves to the main menu without a transition.
     */
    private void updateIntro()
    {
        // Set on every update, so the intro repaints every frame.
        dirty = true;
        updatePopups();
        if(timer > 200 && timer < 2200)
        {
            // Worked example for the first caption: at timer 1900 slide is (1900 - 1200) / 100 =
            // 7, and since 1900 is past 1600 alpha is (300 * 255) / 600 = 127.
            int slide = (timer - 1200) / 100;
            int alpha = timer < 800 ? ((timer - 100) * 255) / 600 : timer > 1600 ? ((2200 - timer) * 255) / 600 : 255;
            // Timer 1 makes the popup last only until the next updatePopups, so each caption is
            // added again with a new position and brightness on every update.
            addPopup("Example Games", clipWidth / 2 - 32 + slide, clipHeight / 2 - 15, 0, ((byte)alpha << 16) | ((byte)alpha << 8) | (byte)alpha, 1);
        }
        if(timer > 800 && timer < 2800)
        {
            int slide = (1800 - timer) / 100;
            int alpha = timer < 1400 ? ((timer - 700) * 255) / 600 : timer > 2200 ? ((2800 - timer) * 255) / 600 : 255;
            addPopup("presents", clipWidth / 2 - 25 + slide, clipHeight / 2, 0, ((byte)alpha << 16) | ((byte)alpha << 8) | (byte)alpha, 1);
        }
        if(timer > 3100 && timer < 5100)
        {
            int slide = (timer - 4100) / 100;
            int alpha = timer < 3700 ? ((timer - 3100) * 255) / 600 : timer > 4500 ? ((5100 - timer) * 255) / 600 : 255;
            addPopup("a game by", clipWidth / 2 - 28 + slide, clipHeight / 2 - 15, 0, ((byte)alpha << 16) | ((byte)alpha << 8) | (byte)alpha, 1);
        }
        if(timer > 3700 && timer < 5700)
        {
            int slide = (4700 - timer) / 100;
            int alpha = timer < 4300 ? ((timer - 3700) * 255) / 600 : timer > 5100 ? ((5700 - timer) * 255) / 600 : 255;
            addPopup("Sample Crew", clipWidth / 2 - 32 + slide, clipHeight / 2, 0, ((byte)alpha << 16) | ((byte)alpha << 8) | (byte)alpha, 1);
        }
        if(timer > 8000)
        {
            for(int idx = 0; idx < 5; idx++)
            {
                // Example: row 2 starts at 8600, and at timer 9100 it shows (9100 - 8600) / 100 =
                // 5 characters. Once the count passes the label's length the whole string is used,
                // so the char copy never reads past the end.
                int threshold = 8000 + idx * 300;
                if(timer > threshold)
                {
                    String s;
                    int chars;
                    if((chars = (timer - threshold) / 100) > game.stringTable[idx].length())
                        s = game.stringTable[idx];
                    else
                        s = new String(game.stringTable[idx].toCharArray(), 0, chars);
                    addPopup(s, 24, 52 + idx * 20, 0, 0x787878, 1);
                }
            }

        }
        if(timer > 10000 || game.isKeyPressed(512) || game.isKeyPressed(1024) || game.isKeyPressed(16))
            setScreen(1, false);
    }

    /**
     * Paints only the intro's sprites; the captions are popups that render draws afterwards. After
     * timer 6000, frame 0 is revealed from the right edge, with a green line at the reveal edge
     * until it is fully shown. From 8600 the clipIds[3] frame moves left from x 134 and reaches
     * (64, 33) at 10000, where drawMainMenu draws it. The five row markers slide in to x 14, so
     * the main menu begins with the same layout.
     */
    private void drawIntro(Graphics graphics)
    {
        game.sprites.fillClipRect(graphics, 0);
        if(timer > 6000)
        {
            // The reveal step is 1500 / screen width in integer division, which is 8 on a 176 px
            // screen. At timer 6800 slide is 100, so the frame is drawn at x -76 inside a clip
            // starting at x 76.
            int slide = timer < 7500 ? (timer - 6000) / (1500 / game.getScreenWidth()) : game.getScreenWidth();
            game.sprites.setClipRect(game.getScreenWidth() - slide, 0, slide, 128);
            game.sprites.drawFrame(graphics, 0, slide - game.getScreenWidth(), 5);
            if(game.getScreenWidth() != slide)
            {
                graphics.setColor(128, 255, 128);
                graphics.drawLine(game.getScreenWidth() - slide, 5, game.getScreenWidth() - slide, 45);
            }
            game.sprites.setClipRect(clipX, clipY, clipWidth, clipHeight);
            if(timer >= 8600)
            {
                game.sprites.drawFrame(graphics, game.sprites.clipIds[3], 64 + (10000 - timer) / 20, 33);
            }
            for(int i = 0; i < 5; i++)
            {
                int threshold = 8000 + i * 200;
                // Marker i reaches x 14 at 8000 + 200 * i and before that sits left of it by 1 px
                // per 25 units. For example, marker 0 at timer 7500 is at 14 - 20 = -6.
                int offset = timer < threshold ? (timer - threshold) / 25 + 14 : 14;
                game.sprites.drawFrame(graphics, game.sprites.clipIds[2], offset, 59 + i * 20);
            }

        }
    }

    /**
     * Key 128 moves the cursor forward and key 2 back, wrapping over five entries. A move restarts
     * timer so the highlight types again and the underline grows again, and it sets needsRedraw to
     * rebuild the labels. Key 16 or 512 acts on the entry and returns before any popups are
     * touched. The grey labels are built only when needsRedraw is set, but the highlighted row is
     * upserted on every update.
     */
    private void updateMainMenu()
    {
        updatePopups();
        if(game.isKeyPressed(128))
        {
            if(++mainCursor > 4)
                mainCursor = 0;
            scrolling = true;
            needsRedraw = true;
            timer = 0;
            playSelectSound();
        } else
        if(game.isKeyPressed(2))
        {
            if(--mainCursor < 0)
                mainCursor = 4;
            scrolling = true;
            needsRedraw = true;
            timer = 0;
            playSelectSound();
        } else
        if(game.isKeyPressed(16) || game.isKeyPressed(512))
        {
            switch(mainCursor)
            {
            // New game: the campaign is reset. tutorialPending makes the command center show its
            // help once. tutorialSeen false makes the first mission objective be followed by the
            // controls help.
            case 0:
                game.resetCampaign();
                tutorialPending = true;
                helpShown = false;
                tutorialSeen = false;
                newGameStarted = true;
                newGameSetup = true;
                setScreen(4, true);
                break;

            case 1:
                // Continue: falls back to a fresh campaign when loadGame fails. Neither help text
                // is shown.
                if(!game.loadGame())
                    game.resetCampaign();
                tutorialPending = false;
                helpShown = false;
                tutorialSeen = true;
                newGameStarted = false;
                newGameSetup = false;
                setScreen(4, true);
                break;

            case 2:
                setScreen(3, true);
                break;

            case 3:
                setScreen(2, true);
                break;

            case 4:
                game.exitGame();
                break;
            }
            // The confirm sound plays after the action, even when the action is a screen request
            // that only takes effect at the next render.
            playConfirmSound();
            return;
        }
        if(needsRedraw)
        {
            clearPopups();
            dirty = true;
            // These popups use timer -1 and stay until the next clearPopups.
            addPopup(game.stringTable[9], 3, game.getScreenHeight() - 5, 1, 0, -1);
            for(int idx = 0; idx < 5; idx++)
                addPopup(game.stringTable[idx], 24, 52 + idx * 20, 0, 0x787878, -1);

            needsRedraw = false;
        }
        // The highlighted label is typed out in white at 100 units per character, so a 9-character
        // label is complete at timer 900. While typing, each call passes a newly built String,
        // which matches no popup and is appended. Once complete, the call passes the same
        // stringTable object that the grey row popup holds, so upsertPopup recolours that popup
        // white in place.
        upsertPopup(timer < game.stringTable[mainCursor].length() * 100 ? new String(game.stringTable[mainCursor].toCharArray(), 0, (short)timer / 100) : game.stringTable[mainCursor], 24, 52 + mainCursor * 20, 0, 0xffffff, -1);
        // drawMainMenu keeps scrolling true while the underline grows, so the menu keeps
        // repainting until the animation ends.
        if(scrolling)
            dirty = true;
    }

    /**
     * The selected row gets a two-line underline at y 64 + 20 * row, growing from x 20 by 1 px per
     * 18 timer units: 27 px at timer 500, fixed to end at x 77 from 1000 on. scrolling is set true
     * while it grows and false afterwards, which stops the repaints that updateMainMenu requests.
     * Other rows get the clipIds[2] marker and the selected row clipIds[1].
     */
    private void drawMainMenu(Graphics graphics)
    {
        game.sprites.fillClipRect(graphics, 0);
        game.sprites.drawFrame(graphics, game.sprites.clipIds[0], 0, 5);
        for(int idx = 0; idx < 5; idx++)
            if(idx != mainCursor)
            {
                game.sprites.drawFrame(graphics, game.sprites.clipIds[2], 14, 59 + idx * 20);
            } else
            {
                graphics.setColor(0x888888);
                graphics.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
                if(timer < 1000)
                {
                    graphics.drawLine(20, 64 + idx * 20, 20 + timer / 18, 64 + idx * 20);
                    graphics.drawLine(20, 65 + idx * 20, 20 + timer / 18, 65 + idx * 20);
                    scrolling = true;
                } else
                {
                    graphics.drawLine(20, 64 + idx * 20, 77, 64 + idx * 20);
                    graphics.drawLine(20, 65 + idx * 20, 77, 65 + idx * 20);
                    scrolling = false;
                }
                game.sprites.drawFrame(graphics, game.sprites.clipIds[1], 14, 59 + idx * 20);
            }

        game.sprites.drawFrame(graphics, game.sprites.clipIds[3], 64, 33);
    }

    /**
     * Builds the credit popups once per visit. Headings use the bitmap font (type 1, counted as 4
     * px per character) and names the system font (type 0, counted as 6 px). Before each entry is
     * placed, y moves down by space + lineGap.
     */
    private void updateCredits()
    {
        if(needsRedraw)
        {
            String names[] = {
                "Game Design and Code", "Dana Whitfield", "Code", "Rory Castell", "Quinn Harlow", "Milo Brandt", "Design and 2d Art", "Tess Landry", "3D Art", "Owen Pryce", 
                "Leah Corrigan"
            };
            StringBuffer buffer = new StringBuffer();
            int space = 0;
            int charWidth = 0;
            int currentY = 0;
            for(int i = 0; i < names.length; i++)
            {
                buffer.append(names[i]);
                int font = 0;
                int lineGap = 8;
                switch(i)
                {
                case 0:
                    font = 1;
                    lineGap = 8;
                    charWidth = 4;
                    break;

                case 1:
                case 3:
                case 7:
                case 9:
                    font = 0;
                    lineGap = 3;
                    charWidth = 6;
                    space = 5;
                    break;

                case 2:
                case 6:
                case 8:
                    font = 1;
                    lineGap = 12;
                    charWidth = 4;
                    space = 15;
                    break;

                case 4:
                case 5:
                default:
                    font = 0;
                    lineGap = 8;
                    charWidth = 6;
                    space = 5;
                    break;
                }
                // Worked positions: entry 0 gives currentY 0 + 8 = 8 and popup y 16, entry 1 adds
                // 5 + 3 for y 24, and entry 2 adds 15 + 12 for y 51. Entry 0 sets no space, so it
                // keeps the initial 0.
                currentY += space + lineGap;
                // The subtraction happens before the shift. A 4-character heading at 4 px per
                // character on a 176 px clip gives x = (176 - 16) >> 1 = 80.
                addPopup(buffer.toString(), clipWidth - buffer.length() * charWidth >> 1, currentY + 8, font, 0xffffff, -1);
                buffer.delete(0, buffer.length());
            }

            // The back label is right-aligned 5 px from the edge at 4 px per character.
            addPopup(game.stringTable[8], clipWidth - 5 - game.stringTable[8].length() * 4, clipHeight - 5, 1, 0, -1);
            needsRedraw = false;
        }
        // Key 1024 or 16 returns to the main menu. Popups are cleared here and cleared again by
        // the transition.
        if(game.isKeyPressed(1024) || game.isKeyPressed(16))
        {
            clearPopups();
            setScreen(1, true);
        }
    }

    /**
     * Only blanks the clip; all credit text comes from the popups that render draws afterwards.
     */
    private void drawCredits(Graphics graphics)
    {
        game.sprites.fillClipRect(graphics, 0);
    }

    /**
     * Two rows. Key 128 and key 2 move the cursor with wrap, key 512 or 16 toggles the highlighted
     * setting, and key 1024 returns to the main menu. soundOn controls playSelectSound,
     * playErrorSound and playConfirmSound. Every change sets needsRedraw, so the labels and on/off
     * values are rebuilt.
     */
    private void updateOptions()
    {
        if(game.isKeyPressed(128))
        {
            if(++optionIndex > 1)
                optionIndex = 0;
            needsRedraw = true;
        } else
        if(game.isKeyPressed(2))
        {
            if(--optionIndex < 0)
                optionIndex = 1;
            needsRedraw = true;
        } else
        {
            if(game.isKeyPressed(1024))
            {
                clearPopups();
                setScreen(1, true);
                return;
            }
            if(game.isKeyPressed(512) || game.isKeyPressed(16))
            {
                needsRedraw = true;
                if(optionIndex == 0)
                    soundOn = !soundOn;
                else
                if(optionIndex == 1)
                    vibrateOn = !vibrateOn;
            }
        }
        if(needsRedraw)
        {
            dirty = true;
            clearPopups();
            // Rows are 18 px apart, with labels at x 55 and values at x 105, on y 95 and 113.
            // drawOptions draws its highlight 5 px above, at 90 + 18 * optionIndex.
            for(int idx = 6; idx < 8; idx++)
                addPopup(game.stringTable[idx], 55, 95 + (idx - 6) * 18, 1, 0, -1);

            if(soundOn)
                addPopup(game.stringTable[11], 105, 95, 1, 0, -1);
            else
                addPopup(game.stringTable[12], 105, 95, 1, 0, -1);
            if(vibrateOn)
                addPopup(game.stringTable[11], 105, 113, 1, 0, -1);
            else
                addPopup(game.stringTable[12], 105, 113, 1, 0, -1);
            addPopup(game.stringTable[10], 4, game.getScreenHeight() - 5, 1, 0, -1);
            addPopup(game.stringTable[8], game.getScreenWidth() - 30, game.getScreenHeight() - 5, 1, 0, -1);
            needsRedraw = false;
        }
    }

    private void drawOptions(Graphics graphics)
    {
        game.sprites.fillClipRect(graphics, 0);
        game.sprites.drawFrame(graphics, 0, 0, 5);
        drawPanel(graphics, 45, 90 + optionIndex * 18, 76, 9);
    }

    /**
     * Types game.level.message one character per update and returns at once when no level is
     * loaded. Finished lines are kept in textBuffer and drawn as one popup that moves up 7 px per
     * line. The line being typed is shown by one popup per character that lasts a single update,
     * at y 190. Popups are cleared for every character, and drawTerminal blanks only when
     * lineWidth is 0, so the characters of the current line stay on screen as pixels, not as
     * popups.
     */
    private void updateTerminal()
    {
        if(game.level == null)
            return;
        if(textPos < game.level.message.length())
        {
            clearPopups();
            dirty = true;
            char c = game.level.message.charAt(textPos++);
            textBuffer.append(c);
            if(c == '\n')
            {
                lineCount++;
                // Keeps at most 15 lines by cutting the first line with its newline.
                if(lineCount > 15)
                {
                    int cut;
                    for(cut = 0; textBuffer.charAt(cut) != '\n'; cut++);
                    textBuffer.delete(0, cut + 1);
                    lineCount = 15;
                }
                // After n lines the block starts at 190 - 7n, so its last line lands at 183, just
                // above the typing line at 190. With 3 lines, for example, the block starts at y
                // 169.
                addPopup(textBuffer.toString(), 5, 190 - lineCount * 7, 1, 0, -1);
                lineWidth = 0;
            } else
            {
                addPopup(String.valueOf(c), 5 + lineWidth, 190, 1, 0, 1);
                // Advances lineWidth by the same rule drawPopups uses, so each character lands
                // where bitmap layout would place it: glyph width plus 1, or 4 px for a space, an
                // unmapped code or a missing glyph.
                if(c != ' ' && c >= fonts[0].first && c <= fonts[0].last)
                {
                    short frame = fonts[0].glyphs[c - fonts[0].first];
                    lineWidth += frame != -1 ? game.sprites.frameWidth[frame] + 1 : 4;
                } else
                {
                    lineWidth += 4;
                }
            }
            // The footer label is added on the first update after entry (needsRedraw from
            // setScreen) and after each newline, the updates on which the whole text is redrawn.
            if(needsRedraw || c == '\n')
            {
                addPopup(game.stringTable[53], 3, game.getScreenHeight() - 4, 1, 0, -1);
                needsRedraw = false;
            }
        }
        // Key 512 or 16 empties textBuffer and resets the counters so the next visit types the
        // message from the start, then goes to the command center (screen 8).
        if(game.isKeyPressed(512) || game.isKeyPressed(16))
        {
            textPos = 0;
            lineCount = 0;
            lineWidth = 0;
            textBuffer.delete(0, textBuffer.length());
            setScreen(8, true);
            clearPopups();
            SpriteBank.stopSound();
        }
    }

    /**
     * Blanks the clip only when lineWidth is 0, which after an update means a newline was just
     * typed. Otherwise the earlier characters of the line are left on screen.
     */
    private void drawTerminal(Graphics graphics)
    {
        if(lineWidth == 0)
            game.sprites.fillClipRect(graphics, 0);
    }

    /**
     * Ignores input until timer 1000 while the panels open. Tabs 0-3 each map to one stat array: 0
     * agentAccuracy, 1 agentStrength, 2 agentEndurance, 3 agentSpeed. The same mapping is used for
     * buying, reading the value and the value column. Tab 4 shows a summary, and confirming on it
     * moves to the next asset.
     */
    private void updateLab()
    {
        // While the panels open, only dirty is set, so drawLab keeps animating and no key is read.
        if(timer < 1000)
        {
            dirty = true;
            return;
        }
        if(game.isKeyPressed(0x1000))
        {
            helpText = "welcome to the lab.\nFrom here you are able\nto upgrade the abilities\nof your assets. Each\nability is explained\nfurther when it is\nhighlighted.";
        } else
        if(game.isKeyPressed(128))
        {
            if(++tabIndex > 4)
                tabIndex = 0;
            playSelectSound();
        } else
        if(game.isKeyPressed(2))
        {
            if(--tabIndex < 0)
                tabIndex = 4;
            playSelectSound();
        } else
        if(game.isKeyPressed(16))
        {
            if(tabIndex == 4)
            {
                if(++assetIndex >= 4)
                    assetIndex = 0;
                playSelectSound();
                listDirty = true;
                return;
            }
            // A purchase raises the stat by 10. It is refused when the stat is at or above 150 or
            // when funds are below upgradeCost, and each refusal shows a message for 1000 units.
            if(upgradeValue >= 150)
            {
                popupText = game.stringTable[71];
                popupTimer = 1000;
                playErrorSound();
            } else
            if(game.funds < upgradeCost)
            {
                popupText = game.stringTable[69];
                popupTimer = 1000;
                playErrorSound();
            } else
            {
                // upgradeValue and upgradeCost here are the values computed on the previous update
                // for the same tab and asset, because a change of tab or asset in this update
                // takes one of the other branches.
                game.funds -= upgradeCost;
                if(tabIndex == 0)
                    game.agentAccuracy[assetIndex] = (short)(upgradeValue + 10);
                else
                if(tabIndex == 1)
                    game.agentStrength[assetIndex] = (short)(upgradeValue + 10);
                else
                if(tabIndex == 2)
                    game.agentEndurance[assetIndex] = (short)(upgradeValue + 10);
                else
                if(tabIndex == 3)
                    game.agentSpeed[assetIndex] = (short)(upgradeValue + 10);
                playConfirmSound();
            }
        } else
        if(game.isKeyPressed(8) || game.isKeyPressed(2048))
        {
            if(--assetIndex < 0)
                assetIndex = 3;
            playSelectSound();
        } else
        if(game.isKeyPressed(32) || game.isKeyPressed(512) || game.isKeyPressed(0x2000))
        {
            if(++assetIndex >= 4)
                assetIndex = 0;
            playSelectSound();
        } else
        if(game.isKeyPressed(1024))
            setScreen(8, true);
        if(tabIndex == 0)
            upgradeValue = game.agentAccuracy[assetIndex];
        else
        if(tabIndex == 1)
            upgradeValue = game.agentStrength[assetIndex];
        else
        if(tabIndex == 2)
            upgradeValue = game.agentEndurance[assetIndex];
        else
        if(tabIndex == 3)
            upgradeValue = game.agentSpeed[assetIndex];
        // Worked cost: with globals[1], [2] and [3] at 100, 5 and 50, a stat of 70 costs 100 + 5 *
        // (70 - 50) = 200. The result is narrowed to short.
        upgradeCost = (short)(game.globals[1] + game.globals[2] * (upgradeValue - game.globals[3]));
        clearPopups();
        // StringBuffer.delete clamps its end index to the length, so delete(0, 127) empties the
        // buffer whenever it holds at most 127 characters.
        scratchBuffer.delete(0, 127);
        scratchBuffer.append(game.stringTable[13]);
        // Two newlines per entry put the labels 14 px apart, at y 25, 39, 53 and 67, which is the
        // step of drawLab's tab highlight at 21 + 14 * tabIndex.
        scratchBuffer.append("\n\n");
        scratchBuffer.append(game.stringTable[15]);
        scratchBuffer.append("\n\n");
        scratchBuffer.append(game.stringTable[17]);
        scratchBuffer.append("\n\n");
        scratchBuffer.append(game.stringTable[19]);
        addPopup(scratchBuffer.toString(), 80, 25, 1, 0, -1);
        scratchBuffer.delete(0, 127);
        scratchBuffer.append(game.agentAccuracy[assetIndex]);
        scratchBuffer.append("%\n\n");
        scratchBuffer.append(game.agentStrength[assetIndex]);
        scratchBuffer.append("%\n\n");
        scratchBuffer.append(game.agentEndurance[assetIndex]);
        scratchBuffer.append("%\n\n");
        scratchBuffer.append(game.agentSpeed[assetIndex]);
        scratchBuffer.append("%\n\n");
        addPopup(scratchBuffer.toString(), 150, 25, 1, 0, -1);
        if(tabIndex < 4)
        {
            // stringTable[14 + 2 * tabIndex] is the entry that follows each stat label at 13 + 2 *
            // tab used above.
            addPopup(game.stringTable[14 + tabIndex * 2], 83, 90, 1, 0, -1);
            addPopup(game.stringTable[26], 83, 130, 1, 0, -1);
            addPopup(game.stringTable[50], 83, 122, 1, 0, -1);
            scratchBuffer.delete(0, 127);
            scratchBuffer.append(upgradeCost);
            // The cost string is new on each update, so upsertPopup appends it. The clearPopups
            // earlier in this update keeps the count from growing.
            upsertPopup(scratchBuffer.toString(), 133, 122, 1, 0, -1);
        } else
        {
            addPopup(game.stringTable[54], 83, 90, 1, 0, -1);
            scratchBuffer.delete(0, 127);
            // The summary title follows the highest of agentAccuracy, agentStrength and
            // agentEndurance, and a tie passes over the earlier array. Each array has three ranks
            // split at 70 and 100; below 70 all three share stringTable[56].
            if(game.agentAccuracy[assetIndex] > game.agentStrength[assetIndex] && game.agentAccuracy[assetIndex] > game.agentEndurance[assetIndex])
            {
                if(game.agentAccuracy[assetIndex] < 70)
                    scratchBuffer.append(game.stringTable[56]);
                else
                if(game.agentAccuracy[assetIndex] < 100)
                    scratchBuffer.append(game.stringTable[57]);
                else
                    scratchBuffer.append(game.stringTable[58]);
            } else
            if(game.agentStrength[assetIndex] > game.agentEndurance[assetIndex])
            {
                if(game.agentStrength[assetIndex] < 70)
                    scratchBuffer.append(game.stringTable[56]);
                else
                if(game.agentStrength[assetIndex] < 100)
                    scratchBuffer.append(game.stringTable[59]);
                else
                    scratchBuffer.append(game.stringTable[60]);
            } else
            if(game.agentEndurance[assetIndex] < 70)
                scratchBuffer.append(game.stringTable[56]);
            else
            if(game.agentEndurance[assetIndex] < 100)
                scratchBuffer.append(game.stringTable[61]);
            else
                scratchBuffer.append(game.stringTable[62]);
            scratchBuffer.append('\n');
            scratchBuffer.append(game.agentKills[assetIndex]);
            upsertPopup(scratchBuffer.toString(), 113, 90, 1, 0, -1);
            addPopup(game.stringTable[55], 83, 122, 1, 0, -1);
        }
        scratchBuffer.delete(0, 127);
        scratchBuffer.append(game.stringTable[51]);
        scratchBuffer.append("    ");
        scratchBuffer.append(game.funds);
        // Centres the funds line in the area to the right of x 83 at 4 px per character: (width -
        // 83 - length * 4) >> 1, added to 83.
        addPopup(scratchBuffer.toString(), 83 + (game.getScreenWidth() - 83 - scratchBuffer.length() * 4 >> 1), 167, 1, 0, -1);
        scratchBuffer.delete(0, scratchBuffer.length());
        // The heading counts assets from 1, so assetIndex 1 reads as asset 2 " OF 4". It is
        // centred across the screen.
        scratchBuffer.append(game.stringTable[23]).append(" ").append(assetIndex + 1).append(" OF ").append(4);
        addPopup(scratchBuffer.toString(), game.getScreenWidth() - scratchBuffer.length() * 4 >> 1, 5, 1, 0, -1);
        addPopup(game.stringTable[40], 4, game.getScreenHeight() - 4, 1, 0, -1);
        addPopup(game.stringTable[8], game.getScreenWidth() - 20, game.getScreenHeight() - 4, 1, 0, -1);
        // Set on every update after the opening, so the lab repaints every frame.
        dirty = true;
    }

    /**
     * Repaints the whole lab each frame: the grid, the clipIds[4] frame, a grey title bar with two
     * header sprites, then the highlight panels. Up to timer 400 the panels widen from x 112 by 2
     * px per 10 units and reach x 72, width 90 at 400. Up to 1000 the lower panel grows 1 px per
     * 16 units from height 10. After that the panels are fixed, and tab 4 highlights the asset
     * heading at the top instead of a stat row.
     */
    private void drawLab(Graphics graphics)
    {
        drawGrid(graphics, 0, 10, game.getScreenWidth(), game.getScreenHeight() - 21);
        game.sprites.setClipRect(0, 0, game.getScreenWidth(), game.getScreenHeight() - 21);
        game.sprites.drawFrame(graphics, game.sprites.clipIds[4], 0, 8);
        graphics.setColor(0x5b5b5b);
        graphics.setClip(0, 0, game.getScreenWidth(), 10);
        graphics.fillRect(0, 0, game.getScreenWidth(), 10);
        game.sprites.drawFrame(graphics, game.sprites.clipIds[5], 5, 1);
        game.sprites.drawFrame(graphics, game.sprites.clipIds[6], game.getScreenWidth() - 5 - 8, 1);
        if(timer <= 1000)
        {
            if(timer <= 400)
            {
                int grow = timer / 10;
                if(tabIndex < 4)
                    drawPanel(graphics, 112 - grow, 21 + 14 * tabIndex, 10 + grow * 2, 7);
                drawPanel(graphics, 112 - grow, 86, 10 + grow * 2, 10);
            } else
            {
                int grow = (timer - 400) / 16;
                if(tabIndex < 4)
                    drawPanel(graphics, 72, 21 + 14 * tabIndex, 90, 7);
                drawPanel(graphics, 72, 85, 90, 10 + grow);
            }
        } else
        {
            if(tabIndex < 4)
                drawPanel(graphics, 72, 21 + 14 * tabIndex, 90, 7);
            else
                drawPanel(graphics, 54, 1, 64, 7);
            drawPanel(graphics, 72, 85, 90, 50);
        }
    }

    /**
     * Lists items whose itemUnlockLevel is at most missionLevel, ten rows at a time. listOffset is
     * the first visible row and listCursor the row inside the window, so listOffset + listCursor
     * indexes listItemIds and listCounts.
     */
    private void updateArmory()
    {
        if(timer <= 1000)
        {
            dirty = true;
            return;
        }
        if(game.isKeyPressed(0x1000))
        {
            helpText = "more equipment will\nbecome available in\nlater missions. You can\nonly buy as much as \nyour asset can carry\nand only one of each\nfirearm.";
        } else
        if(game.isKeyPressed(1024))
        {
            setScreen(8, true);
        } else
        if(game.isKeyPressed(2))
        {
            // Moving up past the first visible row scrolls the window when possible. At the very
            // top it jumps to the last item. For example, 14 items wrap to listOffset 4 and
            // listCursor 9, the last row of a 10-row window.
            if(--listCursor < 0)
            {
                listCursor = 0;
                if(listOffset > 0)
                {
                    listOffset--;
                } else
                {
                    listCursor = listSize - 1;
                    if(listCursor >= 10)
                    {
                        listOffset = listCursor - 9;
                        listCursor = 9;
                    }
                }
            }
            listDirty = true;
            playSelectSound();
        } else
        if(game.isKeyPressed(128))
        {
            // Moving down past the last item wraps to the top. Moving past row 9 scrolls the
            // window by one instead.
            listCursor++;
            if(listOffset + listCursor >= listSize)
            {
                listOffset = 0;
                listCursor = 0;
            } else
            if(listCursor >= 10)
            {
                listOffset++;
                listCursor--;
                listDirty = true;
            }
            listDirty = true;
            playSelectSound();
        } else
        if(game.isKeyPressed(16))
        {
            byte item = listItemIds[listOffset + listCursor];
            // A purchase needs fewer than 12 items on the asset, enough funds (itemPrice is the
            // price here), and a total weight within agentStrength.
            if(game.agentItemCount[assetIndex] >= 12)
            {
                popupText = "Item Limit Reached";
                popupTimer = 1000;
                playErrorSound();
            } else
            if(game.funds < game.itemPrice[item])
            {
                popupText = game.stringTable[69];
                popupTimer = 1000;
                playErrorSound();
            } else
            if(listWeight + game.itemWeight[item] > game.agentStrength[assetIndex])
            {
                popupText = game.stringTable[70];
                popupTimer = 1000;
                playErrorSound();
            } else
            {
                boolean canAdd = true;
                // Items of kind 0 and 2 may be held only once each. Items 15, 16 and 17 count as
                // one group, so holding any one of them blocks the other two.
                if(game.itemKind[item] == 2 || game.itemKind[item] == 0)
                {
                    for(int slotIdx = 0; slotIdx < game.agentItemCount[assetIndex]; slotIdx++)
                    {
                        if(game.agentItems[assetIndex][slotIdx] == item)
                        {
                            canAdd = false;
                            popupText = "Can only buy 1";
                            popupTimer = 1000;
                            playErrorSound();
                            break;
                        }
                        if((item == 15 || item == 16 || item == 17) && (game.agentItems[assetIndex][slotIdx] == 15 || game.agentItems[assetIndex][slotIdx] == 16 || game.agentItems[assetIndex][slotIdx] == 17))
                        {
                            canAdd = false;
                            popupText = "Can only buy 1";
                            popupTimer = 1000;
                            playErrorSound();
                            break;
                        }
                    }

                }
                if(canAdd)
                {
                    // Appends to the asset's slots. The 12-item check above keeps agentItemCount
                    // at 12 or below.
                    game.agentItems[assetIndex][game.agentItemCount[assetIndex]] = (short)item;
                    game.agentItemCount[assetIndex]++;
                    listCounts[listOffset + listCursor]++;
                    game.funds -= game.itemPrice[item];
                    listWeight += game.itemWeight[item];
                    playConfirmSound();
                    listDirty = true;
                }
            }
        } else
        if(game.isKeyPressed(32))
        {
            // Selling refunds half the price by integer division, so an item priced 75 returns 37.
            // removeItem drops the first slot holding that item.
            if(listCounts[listOffset + listCursor] > 0)
            {
                byte item = listItemIds[listOffset + listCursor];
                listCounts[listOffset + listCursor]--;
                listWeight -= game.itemWeight[item];
                game.funds += game.itemPrice[item] / 2;
                removeItem(assetIndex, item);
                listDirty = true;
                playConfirmSound();
            } else
            {
                popupText = "Nothing to sell";
                popupTimer = 1000;
                playErrorSound();
            }
        } else
        if(game.isKeyPressed(512) || game.isKeyPressed(0x2000))
        {
            if(++assetIndex >= 4)
                assetIndex = 0;
            playSelectSound();
            listScrolled = true;
            listDirty = true;
        } else
        if(game.isKeyPressed(2048))
        {
            if(--assetIndex < 0)
                assetIndex = 3;
            playSelectSound();
            listScrolled = true;
            listDirty = true;
        }
        // Rebuilds the list and recounts the held items and total weight for the current asset.
        // The arrays are sized by itemTypeCount once and then reused.
        if(listScrolled)
        {
            if(listItemIds == null)
            {
                listItemIds = new byte[game.itemTypeCount];
                listCounts = new byte[game.itemTypeCount];
            }
            listSize = 0;
            listWeight = 0;
            for(int entity = 0; entity < game.itemTypeCount; entity++)
                if(game.itemUnlockLevel[entity] <= game.missionLevel)
                {
                    listItemIds[listSize] = (byte)entity;
                    listCounts[listSize] = 0;
                    for(int slotIdx = 0; slotIdx < game.agentItemCount[assetIndex]; slotIdx++)
                        if(game.agentItems[assetIndex][slotIdx] == entity)
                        {
                            listCounts[listSize]++;
                            listWeight += game.itemWeight[entity];
                        }

                    listSize++;
                }

        }
        if(listDirty)
        {
            // Clear previous popups and draw fresh info boxes
            clearPopups();
            addPopup(game.stringTable[8], 156, game.getScreenHeight() - 4, 1, 0, -1);
            addPopup(game.stringTable[40], 6, game.getScreenHeight() - 4, 1, 0, -1);
            addPopup(game.stringTable[27], 96, 118, 1, 0, -1);

            // The details block depends on itemKind. The three fire-mode lines show n/a when
            // their AP field is 0.
            byte item = listItemIds[listOffset + listCursor];
            if(game.itemKind[item] == 0)
            {
                scratchBuffer.delete(0, 127);
                scratchBuffer.append(game.stringTable[47]);
                // A kind 0 fire-mode line reads label, colon, accuracy and AP cost, such as ":65%
                // 20A". Weapon kinds 1, 2 and 3 show shorter blocks placed 10 px higher.
                scratchBuffer.append(game.itemMinValue[item]);
                scratchBuffer.append("-");
                scratchBuffer.append(game.itemMaxValue[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[48]);
                scratchBuffer.append(game.itemRange[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[46]);
                scratchBuffer.append(":");
                if(game.burstCost[item] > 0)
                {
                    scratchBuffer.append(game.burstAccuracy[item]);
                    scratchBuffer.append("% ");
                    scratchBuffer.append(game.burstCost[item]);
                    scratchBuffer.append("A\n");
                } else
                {
                    scratchBuffer.append(" n/a\n");
                }
                scratchBuffer.append(game.stringTable[45]);
                scratchBuffer.append(":");
                if(game.snapCost[item] > 0)
                {
                    scratchBuffer.append(game.snapAccuracy[item]);
                    scratchBuffer.append("% ");
                    scratchBuffer.append(game.snapCost[item]);
                    scratchBuffer.append("A\n");
                } else
                {
                    scratchBuffer.append(" n/a\n");
                }
                scratchBuffer.append(game.stringTable[44]);
                scratchBuffer.append(":");
                if(game.aimedCost[item] > 0)
                {
                    scratchBuffer.append(game.aimedAccuracy[item]);
                    scratchBuffer.append("% ");
                    scratchBuffer.append(game.aimedCost[item]);
                    scratchBuffer.append("A\n");
                } else
                {
                    scratchBuffer.append(" n/a\n");
                }
                scratchBuffer.append(game.stringTable[49]);
                scratchBuffer.append(game.magazineSize[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[63]);
                scratchBuffer.append(game.itemWeight[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[50]);
                scratchBuffer.append(game.itemPrice[item]);
                addPopup(scratchBuffer.toString(), 23, 98, 1, 0, -1);
            } else if(game.itemKind[item] == 2)
            {
                scratchBuffer.delete(0, 127);
                scratchBuffer.append(game.stringTable[47]);
                scratchBuffer.append(game.itemMinValue[item]);
                scratchBuffer.append("-");
                scratchBuffer.append(game.itemMaxValue[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[63]);
                scratchBuffer.append(game.itemWeight[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[50]);
                scratchBuffer.append(game.itemPrice[item]);
                addPopup(scratchBuffer.toString(), 23, 88, 1, 0, -1);
            } else if(game.itemKind[item] == 3)
            {
                scratchBuffer.delete(0, 127);
                scratchBuffer.append(game.stringTable[47]);
                scratchBuffer.append(game.itemMinValue[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[63]);
                scratchBuffer.append(game.itemWeight[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[50]);
                scratchBuffer.append(game.itemPrice[item]);
                addPopup(scratchBuffer.toString(), 23, 88, 1, 0, -1);
            } else if (game.itemKind[item] == 1)
            {
                scratchBuffer.delete(0, 127);
                scratchBuffer.append(game.stringTable[47]);
                scratchBuffer.append(game.itemMinValue[item]);
                scratchBuffer.append("-");
                scratchBuffer.append(game.itemMaxValue[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[48]);
                scratchBuffer.append(game.itemRange[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[63]);
                scratchBuffer.append(game.itemWeight[item]);
                scratchBuffer.append("\n");
                scratchBuffer.append(game.stringTable[50]);
                scratchBuffer.append(game.itemPrice[item]);
                addPopup(scratchBuffer.toString(), 23, 88, 1, 0, -1);
            }

            scratchBuffer.delete(0, 127);
            scratchBuffer.append(game.stringTable[52]);
            scratchBuffer.append(' ');
            scratchBuffer.append(listWeight);
            scratchBuffer.append('/');
            scratchBuffer.append(game.agentStrength[assetIndex]);
            scratchBuffer.append("\n");
            scratchBuffer.append(game.stringTable[51]);
            scratchBuffer.append("   ");
            scratchBuffer.append(game.funds);
            addPopup(scratchBuffer.toString(), 90, 136, 1, 0, -1);
            scratchBuffer.delete(0, 127);

            int visible;
            // Shows at most 10 rows starting at listOffset. Names are cut at 10 characters or at
            // their first newline. Held counts go in a parallel column at x 146, and both use the
            // 7 px line step that drawArmory's cursor bar follows.
            if((visible = listSize - listOffset) > 10)
                visible = 10;
            for(int row = listOffset; row < listOffset + visible; row++)
            {
                String s;
                int length;
                if((length = (s = game.itemNames[listItemIds[row]]).length()) > 10)
                    length = 10;
                for(int ci = 0; ci < length && s.charAt(ci) != '\n'; ci++)
                    scratchBuffer.append(s.charAt(ci));

                scratchBuffer.append('\n');
            }

            addPopup(scratchBuffer.toString(), 92, 47, 1, 0, -1);
            scratchBuffer.delete(0, 127);
            for(int row = listOffset; row < listOffset + visible; row++)
            {
                scratchBuffer.append(listCounts[row]);
                scratchBuffer.append('\n');
            }

            addPopup(scratchBuffer.toString(), 146, 47, 1, 0, -1);
            addPopup(game.itemNames[item], 23, 70, 1, 0, -1);
            // The heading is built anew on each rebuild, so upsertPopup appends it after the clear
            // above.
            upsertPopup((new StringBuffer()).append(new String(game.stringTable[23])).append(" ").append(assetIndex + 1).append(" OF 4").toString(), 65, 5, 1, 0, -1);
            dirty = true;
        }
    }

    /**
     * needsRedraw paints the header bar and grid once and then sets listDirty and listScrolled, so
     * the next updateArmory rebuilds the list and its popups. Until timer 500 the two panels widen
     * about their centres, and until 1000 they grow downward. After that, the panels, cursor bar
     * and item icon are repainted only when listDirty is set.
     */
    private void drawArmory(Graphics graphics)
    {
        if(needsRedraw)
        {
            graphics.setColor(0x5b5b5b);
            graphics.fillRect(0, 0, clipWidth, 10);
            drawGrid(graphics, 0, 10, game.getScreenWidth(), game.getScreenHeight() - 21);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[5], 5, 1);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[6], game.getScreenWidth() - 5 - 8, 1);
            needsRedraw = false;
            listDirty = true;
            listScrolled = true;
        }
        if(timer <= 500)
        {
            // At timer 500 grow is 50, so the left panel is at x 20 with width 52 and the right
            // one at x 86 with width 58, the same x positions as the final panels.
            int grow = timer / 10;
            drawPanel(graphics, 45 - grow / 2, 42, 2 + grow, 8);
            drawPanel(graphics, 111 - grow / 2, 42, 8 + grow, 8);
        } else
        if(timer <= 1000)
        {
            // Between 500 and 1000 grow rises to 71. The left panel stops at height 24 and the
            // right one reaches 79 before the final 87.
            int grow = (timer - 500) / 7;
            drawPanel(graphics, 20, 42, 52, ((grow + 8 < 24) ? grow + 8 : 24));
            drawPanel(graphics, 86, 42, 64, grow + 8);
        } else
        if(listDirty)
        {
            graphics.setColor(0x5b5b5b);
            graphics.fillRect(20, 0, clipWidth - 40, 10);
            drawGrid(graphics, 0, 10, game.getScreenWidth(), game.getScreenHeight() - 21);
            drawPanel(graphics, 20, 42, 52, 24);
            drawPanel(graphics, 86, 42, 64, 87);
            if(listCursor < 10)
            {
                graphics.setColor(0);
                // The cursor bar at 43 + 7 * row sits 4 px above that row's text at 47 + 7 * row.
                graphics.fillRect(88, 43 + listCursor * 7, 60, 7);
            }

            // Kind 0 items take their icon from clipIds[9 + weaponClass], and kinds 1, 3 and 2 use
            // clipIds 15, 16 and 17.
            byte item = listItemIds[listOffset + listCursor];
            if(game.itemKind[item] == 0)
                game.sprites.drawFrame(graphics, game.sprites.clipIds[9 + game.weaponClass[item]], 46, 54);
            else
            if(game.itemKind[item] == 1)
                game.sprites.drawFrame(graphics, game.sprites.clipIds[15], 46, 54);
            else
            if(game.itemKind[item] == 2)
                game.sprites.drawFrame(graphics, game.sprites.clipIds[17], 46, 54);
            else
            if(game.itemKind[item] == 3)
                game.sprites.drawFrame(graphics, game.sprites.clipIds[16], 46, 54);
            listDirty = false;
        }
    }

    /**
     * Five pages, stringTable[75] to [79]; the fifth press returns to the main menu. enterScreen
     * resets endingPage when screen 9 is entered.
     */
    private void updateEnding()
    {
        if(game.isKeyPressed(512) || game.isKeyPressed(1024) || game.isKeyPressed(16))
        {
            endingPage++;
            if(endingPage >= 5)
            {
                SpriteBank.stopSound();
                setScreen(1, true);
                return;
            }
            listDirty = true;
        }
        if(listDirty)
        {
            clearPopups();
            addPopup(game.stringTable[75 + endingPage], 6, 156, 1, 0, -1);
            dirty = true;
        }
    }

    /**
     * On the first render after entry only the full background frame is drawn, and listDirty is
     * set so the next render paints the text band. That band is a black strip from y 150 to the
     * bottom of a 208 px screen plus a marker sprite, drawn under the page popup.
     */
    private void drawEnding(Graphics graphics)
    {
        if(needsRedraw)
        {
            game.sprites.drawFrame(graphics, game.sprites.clipIds[32], 0, 0);
            listDirty = true;
            needsRedraw = false;
            return;
        }
        if(listDirty)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 150, clipWidth, 58);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[8], 2, clipHeight - 6);
            listDirty = false;
        }
    }

    private void updateCommandCenter()
    {
        // For the first 600 units the opening animation runs and no key is read.
        if(timer < 600)
        {
            dirty = true;
            return;
        }
        // After a new game (tutorialPending) the help shows once. This returns so the same frame
        // takes no input.
        if(tutorialPending && !helpShown && timer > 600)
        {
            helpText = "This is the command\ncenter.  This is the\nstarting point of each\nand every mission.\nTo display in-game help\nat any time please\npress 0.";
            helpShown = true;
            return;
        }
        if(game.isKeyPressed(0x1000))
        {
            switch(commandIndex)
            {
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
            default:
    			break;
            }
        } else
        if(game.isKeyPressed(128))
        {
            // The options form a 2 x 2 grid: 0 and 1 in the left column (top, bottom) and 2 and 3
            // in the right. Key 128 and key 2 step through 0 to 3 with wrap. Keys 8 and 32
            // subtract or add 2 to change column; from 1, subtracting 2 gives -1, which wraps to
            // 3.
            if(++commandIndex == 4)
                commandIndex = 0;
            listDirty = true;
            playSelectSound();
        } else
        if(game.isKeyPressed(8))
        {
            if((commandIndex -= 2) < 0)
                commandIndex += 4;
            listDirty = true;
            playSelectSound();
        } else
        if(game.isKeyPressed(32))
        {
            if((commandIndex += 2) >= 4)
                commandIndex -= 4;
            listDirty = true;
            playSelectSound();
        } else
        if(game.isKeyPressed(2))
        {
            if(--commandIndex == -1)
                commandIndex = 3;
            listDirty = true;
            playSelectSound();
        } else
        if(game.isKeyPressed(16) || game.isKeyPressed(512))
        {
            // 0 opens the lab (screen 6), 1 the armory (5), 2 replays the briefing (4), and 3
            // starts the mission (7). Option 3 also resets objectiveShown so updateMission shows
            // the objective again.
            switch(commandIndex)
            {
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
            playConfirmSound();
        } else
        if(game.isKeyPressed(1024))
        {
            // Leaving for the main menu saves the campaign first.
            game.saveGame();
            setScreen(1, true);
        }
        if(listDirty)
        {
            clearPopups();
            StringBuffer buffer = new StringBuffer("Command Center");
            // Labels are centred at 4 px per character: the title on the full width, the options
            // on quarter and three-quarter points. On 176 x 208 the option centres are (44, 52),
            // (44, 156), (132, 52) and (132, 156).
            int x = game.getScreenWidth() - buffer.length() * 4 >> 1;
            addPopup(buffer.toString(), x, 6, 1, 0, -1);
            buffer.delete(0, buffer.length());
            int leftX = game.getScreenWidth() >> 2;
            int topY = game.getScreenHeight() >> 2;
            int rightX = (game.getScreenWidth() * 3) >> 2;
            int bottomY = (game.getScreenHeight() * 3) >> 2;
            buffer.append(game.stringTable[25]);
            x = leftX - (buffer.length() * 4 >> 1);
            addPopup(buffer.toString(), x, topY, 1, 0, -1);
            buffer.delete(0, buffer.length());
            buffer.append(game.stringTable[24]);
            x = leftX - (buffer.length() * 4 >> 1);
            addPopup(buffer.toString(), x, bottomY, 1, 0, -1);
            buffer.delete(0, buffer.length());
            buffer.append(game.stringTable[68]);
            x = rightX - (buffer.length() * 4 >> 1);
            addPopup(buffer.toString(), x, topY, 1, 0, -1);
            buffer.delete(0, buffer.length());
            buffer.append(game.stringTable[29]);
            x = rightX - (buffer.length() * 4 >> 1);
            addPopup(buffer.toString(), x, bottomY, 1, 0, -1);
            buffer.delete(0, buffer.length());
            buffer.append(game.stringTable[51]);
            buffer.append(game.funds);
            x = game.getScreenWidth() - buffer.length() * 4 >> 1;
            addPopup(buffer.toString(), x, bottomY + 20, 1, 0, -1);
            addPopup(game.stringTable[9], 6, clipHeight - 4, 1, 0, -1);
            addPopup(game.stringTable[4], clipWidth - 20, clipHeight - 4, 1, 0, -1);
            dirty = true;
        }
    }

    /**
     * needsRedraw paints the grey title bar and the black footer once. Every render draws the grid
     * and the clipIds[29] frame at the centre. For the first 500 units a bar opens out from the
     * selected label. After that, when listDirty is set, a two-segment green connector runs from
     * the label toward the centre sprite, and the 56 x 9 highlight panel is drawn 5 px above the
     * label's y.
     */
    private void drawCommandCenter(Graphics graphics)
    {
        int w = game.getScreenWidth();
        int h = game.getScreenHeight();
        if(needsRedraw)
        {
            graphics.setColor(0x5b5b5b);
            graphics.setClip(0, 0, w, 10);
            graphics.fillRect(0, 0, w, 10);
            graphics.setColor(0);
            graphics.setClip(0, h - 21, w, 21);
            graphics.fillRect(0, h - 21, w, 21);
            needsRedraw = false;
            listDirty = true;
        }
        int panelX = -28;
        int panelY = 0;
        int centerX = w >> 1;
        int centerY = h >> 1;
        drawGrid(graphics, 0, 10, w, h - 21);
        game.sprites.drawFrame(graphics, game.sprites.clipIds[29], game.getScreenWidth() >> 1, game.getScreenHeight() >> 1);

        if(timer <= 500)
        {
            int grow;
            switch(commandIndex)
            {
            case 0:
                // On a 176 x 208 screen, option 0 puts panelX at -28 + 44 = 16, so the 56 px panel
                // is centred on x 44.
                panelX = -28 + (w >> 2);
                panelY = h >> 2;
                break;

            case 1:
                panelX = -28 + (w >> 2);
                panelY = (h * 3) >> 2;
                break;

            case 2:
                panelX = -28 + ((w * 3) >> 2);
                panelY = h >> 2;
                break;

            case 3:
                panelX = -28 + ((w * 3) >> 2);
                panelY = (h * 3) >> 2;
                break;
            }
            // grow is timer / 9, so at 500 the bar is 2 + 55 = 57 px wide, centred on panelX + 28.
            grow = timer / 9;
            drawPanel(graphics, panelX + 28 - (grow >> 1), panelY, 2 + grow, 9);
            return;
        }
        if(listDirty)
        {
            graphics.setClip(0, 10, w, h - 21);
            graphics.setColor(0x23ff01);
            switch(commandIndex)
            {
            case 0:
                panelX = -28 + (w >> 2);
                panelY = h >> 2;
                graphics.drawLine(panelX + 14, panelY + 4, panelX + 14, centerY - 28);
                graphics.drawLine(panelX + 14, centerY - 28, centerX - 25, centerY - 28);
                break;

            case 1:
                panelX = -28 + (w >> 2);
                panelY = (h * 3) >> 2;
                graphics.drawLine(panelX + 14, panelY, panelX + 14, centerY + 28);
                graphics.drawLine(panelX + 14, centerY + 28, centerX - 25, centerY + 28);
                break;

            case 2:
                panelX = -28 + ((w * 3) >> 2);
                panelY = h >> 2;
                graphics.drawLine(panelX + 42, panelY + 4, panelX + 42, centerY + 2);
                graphics.drawLine(panelX + 42, centerY + 2, centerX + 25, centerY + 2);
                break;

            case 3:
                panelX = -28 + ((w * 3) >> 2);
                panelY = (h * 3) >> 2;
                graphics.drawLine(panelX + 42, panelY, panelX + 42, centerY + 6);
                graphics.drawLine(panelX + 42, centerY + 6, centerX, centerY + 6);
                break;

            default:
                break;
            }
            drawPanel(graphics, panelX, panelY - 5, 56, 9);
            listDirty = false;
        }
    }

    /**
     * Fills menuLabels and menuCosts for one menu kind and puts the cursor on the first row. Kind
     * 0 is the root action menu, 1 the move modes, 2 the fire modes, 3 usable items, 4 other
     * weapons and 5 the turn menu, the rows that the help texts in updateMission describe. Labels
     * with an AP cost get it appended in parentheses, as in "label(20)". performAction and the row
     * colouring in updateMission compare these costs with the unit's AP in stats[10].
     */
    private void setActionMenu(int kind)
    {
        menuSelect = 0;
        menuTop = 0;
        menuDirty = true;
        menuKind = kind;
        Unit unit = game.level.units[game.level.selectedUnit];
        switch(kind)
        {
        // Root costs: move 1, fire 10, items globals[17], reload by weapon class, weapon switch
        // globals[4].
        case 0:
            menuSize = 5;
            menuCosts[0] = 1;
            menuCosts[1] = 10;
            menuCosts[2] = game.globals[17];
            // The reload cost is globals[5 + 2 * weaponClass[weapon]], or 0 when no weapon is
            // equipped.
            if(unit.stats[5] >= 0)
                menuCosts[3] = game.globals[5 + 2 * game.weaponClass[unit.stats[5]]];
            else
                menuCosts[3] = 0;
            menuCosts[4] = game.globals[4];
            menuLabels[0] = game.stringTable[30];
            menuLabels[1] = game.stringTable[35];
            menuLabels[2] = (new StringBuffer()).append(game.stringTable[36]).append('(').append(menuCosts[2]).append(')').toString();
            menuLabels[3] = (new StringBuffer()).append(game.stringTable[39]).append('(').append(menuCosts[3]).append(')').toString();
            menuLabels[4] = (new StringBuffer()).append(game.stringTable[64]).append('(').append(menuCosts[4]).append(')').toString();
            break;

        // Walk and strafe share getMoveCost(10), turning uses getMoveCost(4), and the last row
        // returns to the root menu at no cost.
        case 1:
            menuSize = 4;
            menuCosts[0] = unit.getMoveCost(10);
            menuCosts[1] = unit.getMoveCost(10);
            menuCosts[2] = unit.getMoveCost(4);
            menuCosts[3] = 0;
            menuLabels[0] = (new StringBuffer()).append(game.stringTable[31]).append('(').append(menuCosts[0]).append(')').toString();
            menuLabels[1] = (new StringBuffer()).append(game.stringTable[33]).append('(').append(menuCosts[1]).append(')').toString();
            menuLabels[2] = (new StringBuffer()).append(game.stringTable[34]).append('(').append(menuCosts[2]).append(')').toString();
            menuLabels[3] = game.stringTable[42];
            break;

        case 2:
            menuSize = 4;
            menuCosts[0] = unit.getFireCost(0);
            menuCosts[1] = unit.getFireCost(1);
            menuCosts[2] = unit.getFireCost(2);
            menuCosts[3] = 0;
            menuLabels[0] = (new StringBuffer()).append(game.stringTable[46]).append('(').append(menuCosts[0]).append(')').toString();
            menuLabels[1] = (new StringBuffer()).append(game.stringTable[45]).append('(').append(menuCosts[1]).append(')').toString();
            menuLabels[2] = (new StringBuffer()).append(game.stringTable[44]).append('(').append(menuCosts[2]).append(')').toString();
            menuLabels[3] = game.stringTable[42];
            break;

        // Lists only items of kind 1 or 3. itemIds keeps each row's item id for performAction, and
        // a label is cut at its first newline when that newline is past index 0. A final row at
        // cost 0 returns to the root menu, so menuSize is itemCount + 1.
        case 3:
            itemCount = 0;
            int selected = game.level.selectedUnit;
            for(int slotIdx = 0; slotIdx < game.agentItemCount[selected]; slotIdx++)
            {
                short item = game.agentItems[selected][slotIdx];
                if(game.itemKind[item] == 1 || game.itemKind[item] == 3)
                {
                    menuCosts[itemCount] = game.globals[17];
                    menuLabels[itemCount] = game.itemNames[item];
                    itemIds[itemCount] = item;
                    int newline;
                    if((newline = menuLabels[itemCount].indexOf('\n')) > 0)
                        menuLabels[itemCount] = new String(menuLabels[itemCount].substring(0, newline));
                    itemCount++;
                }
            }

            menuLabels[itemCount] = game.stringTable[42];
            menuCosts[itemCount] = 0;
            menuSize = itemCount + 1;
            break;

        // Lists the names of the unit's weapons whose id, the low byte of each weapons entry,
        // differs from the equipped id in stats[5], each costing globals[4]. The return row is
        // then written into slot menuSize - 1.
        case 4:
            if(unit.weapons != null)
                menuSize = unit.weapons.length;
            else
                menuSize = 0;
            int outIdx = 0;
            System.out.println(menuSize);
            for(int wIdx = 0; wIdx < menuSize; wIdx++)
                if(unit.stats[5] != (game.level.units[game.level.selectedUnit].weapons[wIdx] & 0xff))
                {
                    menuLabels[outIdx] = game.itemNames[game.level.units[game.level.selectedUnit].weapons[wIdx] & 0xff];
                    int newline;
                    if((newline = menuLabels[outIdx].indexOf('\n')) > 0)
                        menuLabels[outIdx] = new String(menuLabels[outIdx].substring(0, newline));
                    menuCosts[outIdx] = game.globals[4];
                    outIdx++;
                }

            menuLabels[menuSize - 1] = game.stringTable[42];
            menuCosts[menuSize - 1] = 0;
            break;

        // Turn menu with three rows at no AP cost: next agent, end turn and abort.
        case 5:
            menuSize = 3;
            menuCosts[0] = 0;
            menuCosts[1] = 0;
            menuCosts[2] = 0;
            menuLabels[0] = game.stringTable[40];
            menuLabels[1] = game.stringTable[41];
            menuLabels[2] = game.stringTable[43];
            break;
        }
    }

    /**
     * Runs the highlighted row of the current menu. The AP check against stats[10] comes first for
     * every kind, and fire modes with cost 0 are then refused as unavailable. A successful action
     * either switches menus through setActionMenu or closes both menus and hands the action to the
     * level through pendingAction. menuDirty is set at the end so updateMission rebuilds the menu
     * popups.
     */
    private void performAction()
    {
        Unit unit;
        if((unit = game.level.units[game.level.selectedUnit]).stats[10] < menuCosts[menuTop + menuSelect])
        {
            popupText = "Not enough AP";
            popupTimer = 1000;
            playErrorSound();
            return;
        }
        if(menuKind == 2 && menuTop + menuSelect < 3 && menuCosts[menuTop + menuSelect] == 0)
        {
            playErrorSound();
            return;
        }
        switch(menuKind)
        {
        case 0:
            switch(menuTop + menuSelect)
            {
            case 0:
                setActionMenu(1);
                break;

            case 1:
                if(unit.stats[5] < 0)
                {
                    popupText = "No weapon equipped";
                    popupTimer = 1000;
                    playErrorSound();
                    return;
                }
                if(false == game.level.units[game.level.selectedUnit].hasAmmo())
                {
                    playErrorSound();
                    popupText = game.stringTable[72];
                    popupTimer = 1000;
                    return;
                }
                // -1 means no earlier search has run, so the search starts at slot 0.
                if(-1 == targetIndex)
                    targetIndex = 0;
                // Trace with enemyCount 3 and slot 1 refused: the loop tests slot 1 again and then
                // slot 2. If slot 2 is accepted, the post-increment leaves targetIndex at 3, one
                // past it. After enemyCount tries it shows stringTable[74] and stops.
                int tries = 0;
                // Looks for an enemy the unit can target. targetIndex wraps at enemyCount, and the
                // search gives up after enemyCount tries.
                if(!unit.canTarget(targetIndex))
                {
                    do
                    {
                        if(targetIndex >= game.level.enemyCount)
                            targetIndex = 0;
                        if(tries >= game.level.enemyCount)
                        {
                            popupText = game.stringTable[74];
                            popupTimer = 1000;
                            playErrorSound();
                            return;
                        }
                        tries++;
                    } while(!unit.canTarget(targetIndex++));
                }
                game.level.selectTarget();
                setActionMenu(2);
                break;

            case 2:
                // Usable items (kind 1 or 3) are counted first, so an empty list shows "No items"
                // instead of a menu holding only the return row.
                itemCount = 0;
                int selected = game.level.selectedUnit;
                for(int slotIdx = 0; slotIdx < game.agentItemCount[selected]; slotIdx++)
                {
                    short item = game.agentItems[selected][slotIdx];
                    if(game.itemKind[item] == 1 || game.itemKind[item] == 3)
                        itemCount++;
                }

                if(itemCount <= 0)
                {
                    popupText = "No items";
                    popupTimer = 1000;
                    playErrorSound();
                    return;
                }
                setActionMenu(3);
                break;

            case 3:
                if(unit.stats[5] < 0)
                {
                    popupText = "No weapon to reload";
                    popupTimer = 1000;
                    playErrorSound();
                    return;
                }
                // weapon word: id in bits 0-7, rounds in 8-15, spare clips in 16-23, reload AP cost in 24-31
                short slot = unit.stats[11];
                int clipSize;
                // Reload needs a spare clip and fewer rounds than the capacity in magazineSize. It
                // takes the AP cost from the top byte, drops one spare clip and fills the rounds
                // to capacity. For example, 0x05030C07 with capacity 30 and 20 AP becomes
                // 0x05021E07 with 15 AP.
                if((clipSize = (unit.weapons[slot] & 0xff0000) >> 16) > 0)
                {
                    if(((unit.weapons[slot] & 0xff00) >> 8) < game.magazineSize[unit.weapons[slot] & 0xff])
                    {
                        short apLeft;
                        short newAp;
                        if((newAp = (short)((apLeft = unit.stats[10]) - ((unit.weapons[slot] & 0xff000000) >> 24))) >= 0)
                        {
                            unit.stats[10] = newAp;
                            // Clears bits 16-23 and stores one fewer spare clip. The next line
                            // fills bits 8-15 with the magazineSize of the id in bits 0-7.
                            unit.weapons[slot] = unit.weapons[slot] & ~0xff0000 | (clipSize - 1) << 16;
                            unit.weapons[slot] = unit.weapons[slot] & ~0xff00 | game.magazineSize[unit.weapons[slot] & 0xff] << 8;
                            actionMenuOpen = false;
                            game.level.refresh = true;
                        } else
                        {
                            popupText = game.stringTable[73];
                            popupTimer = 1000;
                            playErrorSound();
                            return;
                        }
                    } else
                    {
                        popupText = "Ammo already full";
                        popupTimer = 1000;
                        playErrorSound();
                    }
                } else
                {
                    popupText = game.stringTable[72];
                    popupTimer = 1000;
                    playErrorSound();
                }
                break;

            case 4:
                if(unit.weapons != null)
                {
                    if(unit.weapons.length > 1)
                        setActionMenu(4);
                    else
                    {
                        popupText = "No other weapon";
                        popupTimer = 1000;
                        playErrorSound();
                    }
                } else
                {
                    popupText = "No other weapon";
                    popupTimer = 1000;
                    playErrorSound();
                }
                break;
            }
            break;

        // The move modes store 1, 2 or 3 in pendingAction and close both menus. The return row has
        // no case, and every row then resets to the root menu so it is ready next time.
        case 1:
            switch(menuTop + menuSelect)
            {
            case 0:
                pendingAction = 1;
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                menuDirty = true;
                break;

            case 1:
                pendingAction = 2;
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                menuDirty = true;
                break;

            case 2:
                pendingAction = 3;
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                menuDirty = true;
                break;
            }
            setActionMenu(0);
            break;

        case 2:
            switch(menuTop + menuSelect)
            {
            case 0:
                // The cost was already checked above. It is deducted here, and fire is then called
                // with mode 0, 1 or 2.
                unit.stats[10] -= menuCosts[menuTop + menuSelect];
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                pendingAction = 4;
                unit.fire(0);
                game.level.targeting = false;
                break;

            case 1:
                unit.stats[10] -= menuCosts[menuTop + menuSelect];
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                pendingAction = 4;
                unit.fire(1);
                game.level.targeting = false;
                break;

            case 2:
                unit.stats[10] -= menuCosts[menuTop + menuSelect];
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.refresh = true;
                pendingAction = 4;
                unit.fire(2);
                game.level.targeting = false;
                break;

            case 3:
                setActionMenu(0);
                // The return row also restores the camera through resetCamera(true).
                game.level.resetCamera(true);
                break;
            }
            break;

        case 3:
            if(menuTop + menuSelect == menuSize - 1)
            {
                setActionMenu(0);
            } else
            {
                short item = itemIds[menuTop + menuSelect];
                if(game.itemKind[item] == 1)
                {
                    if(game.level.units[game.level.selectedUnit].state == 6 || game.level.units[game.level.selectedUnit].state == 5)
                        return;
                    // Packs the unit's tile position into stats[7], tile x in the high byte and
                    // tile y in the low byte. posX 50 and posY 40 with 16 px tiles give 3 and 2,
                    // stored as 0x0302. Nothing happens while the unit's state is 5 or 6.
                    unit.stats[7] = (short)(((unit.posX / game.level.tileWidth) << 8) | (unit.posY / game.level.tileHeight));
                    pendingAction = 5;
                    actionMenuOpen = false;
                    turnMenuOpen = false;
                    game.level.refresh = true;
                } else
                if(game.itemKind[item] == 3)
                {
                    unit.stats[10] -= game.globals[17];
                    // Kind 3 items add itemMinValue to stats[9], capped at stats[4]. They cost
                    // globals[17] AP and are used up.
                    unit.stats[9] += game.itemMinValue[item];
                    if(unit.stats[9] > unit.stats[4])
                        unit.stats[9] = unit.stats[4];
                    removeItem(game.level.selectedUnit, item);
                    playConfirmSound();
                    setActionMenu(0);
                }
            }
            break;

        case 4:
            if(menuTop + menuSelect == menuSize - 1)
                setActionMenu(0);
            else
            {
                // The chosen row is kept before setActionMenu resets the cursor.
                int row = menuTop + menuSelect;
                setActionMenu(0);
                // When the id in slot row is below the equipped id in stats[5], that slot is
                // equipped; otherwise slot row + 1 is. stats[11] records the slot and globals[4]
                // AP is deducted.
                if((unit.weapons[row] & 0xff) < unit.stats[5])
                {
                    unit.stats[5] = (short)(unit.weapons[row] & 0xff);
                    unit.stats[11] = (short)row;
                } else
                {
                    unit.stats[5] = (short)(unit.weapons[row + 1] & 0xff);
                    unit.stats[11] = (short)(row + 1);
                }
                unit.stats[10] -= game.globals[4];
                menuDirty = true;
            }
            break;

        case 5:
            switch(menuTop + menuSelect)
            {
            case 0:
                switchAgent(true);
                turnMenuOpen = false;
                menuDirty = true;
                break;

            case 1:
                actionMenuOpen = false;
                turnMenuOpen = false;
                game.level.endTurn();
                game.level.refresh = true;
                break;

            case 2:
                // Abort only sets abortPending and shows a prompt as objectiveText. update settles
                // it when that text is dismissed.
                abortPending = true;
                objectiveText = "- Aborting operation -\n  right softkey to quit\nany other key to cancel";
                break;
            }
            break;
        }
        menuDirty = true;
    }

    /**
     * Runs the mission's menus and HUD while the level drives play. It shows the objective once
     * per start and reads cursor, menu and target keys only while level.phase is 0. When the level
     * is not busy it then handles agent switching, rebuilds the bar popups if menuDirty is set,
     * and runs either the fadingIn banner, which advances the campaign, or the fadingOut banner,
     * which returns to the main menu.
     */
    private void updateMission()
    {
        if(!objectiveShown)
        {
            objectiveShown = true;
            switch(game.level.objectiveType)
            {
            case 1:
                objectiveText = "     -- Objective --\n\n  Eliminate all enemies";
                break;

            case 0:
            default:
                break;

            case 2:
                objectiveText = "     -- Objective --\n\n  Retrieve mission item";
                break;

            case 3:
                objectiveText = "     -- Objective --\n\nAssassinate all targets";
                break;
            }
        }
        if(needsRedraw)
        {
            // On the first update the root menu is prepared and level input is enabled; startFade
            // turns input off again.
            game.level.acceptingInput = true;
            setActionMenu(0);
            needsRedraw = false;
            menuDirty = true;
        }
        if(game.level.phase == 0)
        {
            // Three rows are visible: menuTop is the first of them and menuSelect (0 to 2) the row
            // inside. Moving up from the top wraps to the last entry: menuSize 5 gives menuTop 2
            // and menuSelect 2, and menuSize 2 gives menuTop 0 and menuSelect 1.
            if(game.isKeyPressed(2))
            {
                if(--menuSelect < 0)
                {
                    menuSelect = 0;
                    if(menuTop > 0)
                    {
                        menuTop--;
                    } else
                    {
                        menuTop = menuSize - 3;
                        menuSelect = 2;
                        if(menuTop < 0)
                        {
                            menuTop = 0;
                            menuSelect = menuSize - 1;
                        }
                    }
                }
            } else
            if(game.isKeyPressed(128))
            {
                // Moving down past row 2 scrolls by one, and moving past the last entry wraps to
                // the first.
                if(++menuSelect > 2)
                {
                    menuSelect--;
                    menuTop++;
                }
                if(menuTop + menuSelect >= menuSize)
                {
                    menuSelect = 0;
                    menuTop = 0;
                }
            } else
            if(game.isKeyPressed(512))
            {
                if(game.level.phase != 0)
                    return;
                Unit unit = game.level.units[game.level.selectedUnit];
                // inputSuppressed swallows one press of this key and then clears itself.
                if(inputSuppressed)
                {
                    inputSuppressed = !inputSuppressed;
                    return;
                }
                // Menus respond only while the selected unit's state is 0. Key 512 runs the action
                // menu's row, or closes an open turn menu by setting menuKind to 6, a kind
                // performAction has no case for, or else opens the root action menu.
                if(unit.state == 0)
                {
                    if(actionMenuOpen)
                    {
                        performAction();
                    } else
                    if(turnMenuOpen)
                    {
                        menuKind = 6;
                        turnMenuOpen = false;
                    } else
                    if(!turnMenuOpen)
                    {
                        setActionMenu(0);
                        actionMenuOpen = true;
                    }
                    game.level.refresh = true;
                    menuDirty = true;
                }
            } else
            if(game.isKeyPressed(1024))
            {
                if(game.level.phase != 0)
                    return;
                Unit unit = game.level.units[game.level.selectedUnit];
                // Key 1024 mirrors key 512 for the turn menu: it runs the turn menu's row, opens
                // the turn menu when no menu is open, or closes the action menu and resets the
                // camera.
                if(unit.state == 0)
                {
                    if(turnMenuOpen)
                    {
                        performAction();
                    } else
                    if(!actionMenuOpen)
                    {
                        setActionMenu(5);
                        turnMenuOpen = true;
                    } else
                    {
                        menuKind = 6;
                        actionMenuOpen = !actionMenuOpen;
                        game.level.resetCamera(true);
                    }
                    game.level.refresh = true;
                    menuDirty = true;
                }
            } else
            if(game.isKeyPressed(16))
            {
                Unit unit = game.level.units[game.level.selectedUnit];
                if(inputSuppressed)
                {
                    inputSuppressed = !inputSuppressed;
                    return;
                }
                // Key 16 runs the open menu's row. With no menu open it goes straight to the fire
                // menu after the same weapon, ammo and target checks as the root fire entry.
                if(actionMenuOpen || turnMenuOpen)
                {
                    performAction();
                } else
                if(unit.state == 0)
                {
                    if(unit.stats[5] < 0)
                    {
                        popupText = "No weapon equipped";
                        popupTimer = 1000;
                        playErrorSound();
                        return;
                    }
                    if(false == game.level.units[game.level.selectedUnit].hasAmmo())
                    {
                        playErrorSound();
                        popupText = game.stringTable[72];
                        popupTimer = 1000;
                        return;
                    }
                    if(-1 == targetIndex)
                        targetIndex = 0;
                    int tries = 0;
                    if(!unit.canTarget(targetIndex))
                    {
                        do
                        {
                            if(targetIndex >= game.level.enemyCount)
                                targetIndex = 0;
                            if(tries >= game.level.enemyCount)
                            {
                                popupText = game.stringTable[74];
                                popupTimer = 1000;
                                playErrorSound();
                                return;
                            }
                            tries++;
                        } while(!unit.canTarget(targetIndex++));
                    }
                    game.level.selectTarget();
                    setActionMenu(2);
                    actionMenuOpen = true;
                }
            } else
            if(game.isKeyPressed(8))
            {
                // Keys 8 and 32 cycle targets, but only while the fire menu is open.
                if(menuKind == 2 && actionMenuOpen)
                {
                    Unit unit = game.level.units[game.level.selectedUnit];
                    cycleTarget(false, unit);
                }
            } else
            if(game.isKeyPressed(32))
            {
                if(menuKind == 2 && actionMenuOpen)
                {
                    Unit unit = game.level.units[game.level.selectedUnit];
                    cycleTarget(true, unit);
                }
            } else
            if(game.isKeyPressed(0x1000))
                switch(menuKind)
                {
                // Help on key 0x1000 depends on the menu kind and the highlighted row. Short
                // entries go to objectiveText and longer ones to helpText, and each stays as an
                // overlay until update dismisses it.
                case 0:
                    if(actionMenuOpen)
                    {
                        switch(menuTop + menuSelect)
                        {
                        case 0:
                            objectiveText = "Move\nChoose this option to\nchange your move mode.";
                            break;

                        case 1:
                            helpText = "Fire\nAttack enemy in range.\nAfter selecting fire\npress left and right to\nchange targets.\n\nHotkey - 5 or action.";
                            break;

                        case 2:
                            objectiveText = "Items (50 AP)\nUse a grenade or\na repair module.";
                            break;

                        case 3:
                            objectiveText = (new StringBuffer()).append("Reload (").append(menuCosts[3]).append(" AP)\nReload your current\nfirearm.").toString();
                            break;

                        case 4:
                            objectiveText = "Weapon (50 AP)\nEquip a different\nfirearm.";
                            break;
                        }
                    } else
                    {
                        helpText = "To move your character\nuse the numpad or the\ndirection buttons.\nPress the soft keys to\nbring up the menus.\nFor more info on a,\ncommand just press 0.";
                    }
                    break;

                case 1:
                    switch(menuTop + menuSelect)
                    {
                    case 0:
                        helpText = "Walk\nThe asset will turn\nwhile moving. 10 AP is\nspent during each move\nwith an additional 4 AP\nwhen turning. diagonal\nmoves cost 14 AP.";
                        break;

                    case 1:
                        helpText = "Strafe\nStrafing will make\nthe asset move without\nconsuming AP to turn.\nMoving will cost less\nAP but you may not see\nall enemies in the area.";
                        break;

                    case 2:
                        helpText = "Turn\nButton presses will \nmake the asset face\nin the desired direction\nwithout walking.  This\nis useful for scouting\nareas near the asset.";
                        break;
                    }
                    break;

                case 2:
                    switch(menuTop + menuSelect)
                    {
                    case 2:
                        helpText = (new StringBuffer()).append("Aimed (").append(menuCosts[2]).append(" AP)\nA high accuracy single\nshot.  This attack will\nsignificantly consume\nmore AP than the other\nmodes but will have a\nhigh probability to hit.").toString();
                        break;

                    case 0:
                        helpText = (new StringBuffer()).append("Burst (").append(menuCosts[0]).append(" AP)\nMultiple low accuracy\nshots.  The number of\nactual shots fired is\ndependent on the\nequipped weapon. Watch\nyour ammo.").toString();
                        break;

                    case 1:
                        helpText = (new StringBuffer()).append("Snap (").append(menuCosts[1]).append(" AP)\nA standard single shot.\nHas lower accuracy\nthan an aimed shot but\nconsumes less AP. Has\nhigher accuracy than a\nburst shot.").toString();
                        break;
                    }
                    break;

                case 5:
                    if(turnMenuOpen)
                        switch(menuTop + menuSelect)
                        {
                        case 0:
                            objectiveText = "Next Agent\nControl the next asset.\nHotkey - star or pound.";
                            break;

                        case 1:
                            objectiveText = "End Turn\nChoosing this option\nends the current turn.";
                            break;

                        case 2:
                            objectiveText = "Abort Op\nQuit the game and\ngo back to main menu.";
                            break;
                        }
                    break;
                }
        }
        // While the level reports busy nothing below runs, including the popup rebuild and the
        // banners.
        if(game.level.busy)
            return;
        Unit unit;
        // Agent switching (key 0x2000 for next, key 2048 for previous) needs phase 0, no open
        // menu, no pending item action and an idle unit.
        if(game.isKeyPressed(0x2000) && game.level.phase == 0 && !actionMenuOpen && !turnMenuOpen && pendingAction != 5 && (unit = game.level.units[game.level.selectedUnit]).state == 0)
        {
            switchAgent(true);
            menuDirty = true;
            game.level.refresh = true;
            playSelectSound();
        }
        if(game.isKeyPressed(2048))
        {
            if(game.level.phase == 0 && !actionMenuOpen && !turnMenuOpen && pendingAction != 5 && (unit = game.level.units[game.level.selectedUnit]).state == 0)
            {
                switchAgent(false);
                menuDirty = true;
                game.level.refresh = true;
                playSelectSound();
            }
            menuDirty = true;
        }
        // An open menu is rebuilt on every update, so its row colours follow the unit's AP.
        if(actionMenuOpen || turnMenuOpen)
            menuDirty = true;
        // Rebuilding is skipped while fadingOut runs.
        if(menuDirty && false == fadingOut)
        {
            clearPopups();
            if(actionMenuOpen || turnMenuOpen)
            {
                Unit actor = game.level.units[game.level.selectedUnit];
                // Rows sit at y 20, 27 and 34, in column x 8 for the action menu and x 120 for the
                // turn menu. Popup type 1 draws a row normally, and type 2, drawn with palette 9,
                // marks a row that cannot be chosen.
                int col = 0;
                if(actionMenuOpen)
                    col = 8;
                else
                if(turnMenuOpen)
                    col = 120;
                for(int row = 0; row < 3; row++)
                {
                    int y = row * 7 + 20;
                    // Availability rules for root rows. Items need a kind 1 or 3 item. Weapon
                    // switch needs at least two weapons. Fire needs an equipped weapon and a
                    // targetable enemy. Reload needs a spare clip and fewer rounds than
                    // magazineSize. Fire modes with cost 0 are unavailable, and every row also
                    // needs its cost within stats[10].
                    if(menuTop + row < menuSize)
                        if(menuKind == 0 && menuTop + row == 2)
                        {
                            int selected = game.level.selectedUnit;
                            int itemTotal = 0;
                            for(int slotIdx = 0; slotIdx < game.agentItemCount[selected]; slotIdx++)
                            {
                                short item = game.agentItems[selected][slotIdx];
                                if(game.itemKind[item] == 1 || game.itemKind[item] == 3)
                                    itemTotal++;
                            }

                            if(itemTotal <= 0)
                                addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                            else
                                addPopup(menuLabels[menuTop + row], col, y, menuCosts[menuTop + row] <= actor.stats[10] ? 1 : 2, 0, -1);
                        } else
                        if(menuKind == 0 && menuTop + row == 4)
                        {
                            if(actor.weapons != null)
                            {
                                if(actor.weapons.length < 2)
                                    addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                                else
                                    addPopup(menuLabels[menuTop + row], col, y, menuCosts[menuTop + row] <= actor.stats[10] ? 1 : 2, 0, -1);
                            } else
                            {
                                addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                            }
                        } else
                        if(menuKind == 2 && menuTop + row < 3)
                        {
                            if(menuCosts[menuTop + row] == 0)
                                addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                            else
                                addPopup(menuLabels[menuTop + row], col, y, menuCosts[menuTop + row] <= actor.stats[10] ? 1 : 2, 0, -1);
                        } else
                        if(menuKind == 0 && menuTop + row == 1)
                        {
                            if(actor.stats[5] < 0)
                            {
                                addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                            } else
                            {
                                int tries = 0;
                                int candidate = 0;
                                boolean canFire = true;
                                // Same target search as in performAction, but on local counters,
                                // so targetIndex is left unchanged.
                                if(!actor.canTarget(0))
                                {
                                    do
                                    {
                                        if(candidate >= game.level.enemyCount)
                                            candidate = 0;
                                        if(tries >= game.level.enemyCount)
                                        {
                                            canFire = false;
                                            break;
                                        }
                                        tries++;
                                    } while(!actor.canTarget(candidate++));
                                }
                                if(canFire)
                                    addPopup(menuLabels[menuTop + row], col, y, menuCosts[menuTop + row] <= actor.stats[10] ? 1 : 2, 0, -1);
                                else
                                    addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                            }
                        } else
                        if(menuKind == 0 && menuTop + row == 3)
                        {
                            short slot = actor.stats[11];
                            if(actor.stats[5] < 0)
                            {
                                addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                            } else
                            {
                                int clipSize;
                                if((clipSize = (actor.weapons[slot] & 0xff0000) >> 16) > 0)
                                {
                                    if(((actor.weapons[slot] & 0xff00) >> 8) < game.magazineSize[actor.weapons[slot] & 0xff])
                                        addPopup(menuLabels[menuTop + row], col, y, menuCosts[menuTop + row] <= actor.stats[10] ? 1 : 2, 0, -1);
                                    else
                                        addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                                } else
                                {
                                    addPopup(menuLabels[menuTop + row], col, y, 2, 0, -1);
                                }
                            }
                        } else
                        {
                            addPopup(menuLabels[menuTop + row], col, y, menuCosts[menuTop + row] <= actor.stats[10] ? 1 : 2, 0, -1);
                        }
                }

            } else
            if(game.level.phase == 3)
            {
                // Phase 3 shows an "Enemy Interrupt" banner. Phase 1 with no pending action shows
                // currentTurn/totalTurns after stringTable[66], and pendingAction 5 shows
                // stringTable[67].
                StringBuffer buffer = new StringBuffer("Enemy Interrupt");
                int x = game.getScreenWidth() - buffer.length() * 4 >> 1;
                addPopup(buffer.toString(), x, 27, 1, 0, -1);
            } else
            if(pendingAction == 0 && game.level.phase == 1)
            {
                StringBuffer buffer = (new StringBuffer(game.stringTable[66])).append("\t").append(currentTurn).append("/").append(totalTurns);
                int x = game.getScreenWidth() - buffer.length() * 4 >> 1;
                addPopup(buffer.toString(), x, 27, 1, 0, -1);
            } else
            if(pendingAction == 5)
            {
                int x = game.getScreenWidth() - game.stringTable[67].length() * 4 >> 1;
                addPopup(game.stringTable[67], x, 23, 1, 0, -1);
            }
            if(game.level.phase == 0 || game.level.phase == 2)
            {
                if(!actionMenuOpen && !turnMenuOpen && pendingAction != 5)
                {
                    StringBuffer buffer;
                    (buffer = new StringBuffer(game.stringTable[23])).append(game.level.selectedUnit + 1);
                    addPopup(buffer.toString(), 15, 54, 1, 0, -1);
                    buffer.delete(0, buffer.length());
                    buffer.append(game.stringTable[8]);
                    addPopup(buffer.toString(), 148, 54, 1, 0, -1);
                } else
                if(turnMenuOpen)
                {
                    addPopup("Cancel", 6, 54, 1, 0, -1);
                    addPopup("Select", 150, 54, 1, 0, -1);
                } else
                {
                    addPopup("Select", 6, 54, 1, 0, -1);
                    addPopup("Cancel", 150, 54, 1, 0, -1);
                }
                // Reads the weapon word in slot stats[11]: rounds from bits 8-15 and spare clips
                // from bits 16-23, so 0x05030C07 shows "12/3". With nothing equipped (stats[5]
                // below 0) it shows "0/0".
                Unit actor = game.level.units[game.level.selectedUnit];
                int ammo = 0;
                int clips = 0;
                if(actor.stats[5] >= 0)
                {
                    ammo = (actor.weapons[actor.stats[11]] & 0xff00) >> 8;
                    clips = (actor.weapons[actor.stats[11]] & 0xff0000) >> 16;
                }
                if(pendingAction != 5)
                {
                    addPopup((new StringBuffer()).append(ammo).append("/").append(clips).toString(), 90, 45, 1, 0, -1);
                    // stats[9] is left out while the action menu is open, and the AP in stats[10]
                    // while the turn menu is open.
                    if(!actionMenuOpen)
                        addPopup(String.valueOf(game.level.units[game.level.selectedUnit].stats[9]), 30, 31, 1, 0, -1);
                    if(!turnMenuOpen)
                        addPopup(String.valueOf(game.level.units[game.level.selectedUnit].stats[10]), 152, 29, 1, 0, -1);
                }
            }
            dirty = true;
        }
        if(fadingIn)
        {
            dirty = true;
            int x = game.getScreenWidth() - game.stringTable[21].length() * 4 >> 1;
            // With the mission clipY of 150 the banner y is -(150 / 2) = -75.
            addPopup(game.stringTable[21], x, -(clipY / 2), 1, 0, -1);
            if(timer > 2000)
            {
                // On the last level, where missionLevel equals levelOffsetCount - 1, this goes to
                // the ending. Otherwise it advances missionLevel, adds the level's reward to
                // funds, saves and opens the next briefing.
                if(game.missionLevel == game.levelOffsetCount - 1)
                {
                    setScreen(9, true);
                } else
                {
                    game.missionLevel++;
                    game.funds += game.level.reward;
                    game.saveGame();
                    setScreen(4, true);
                }
                fadingIn = false;
            }
            return;
        }
        if(fadingOut)
        {
            dirty = true;
            int x = game.getScreenWidth() - game.stringTable[22].length() * 4 >> 1;
            addPopup(game.stringTable[22], x, -(clipY / 2), 1, 0, -1);
            if(timer > 2000)
            {
                setScreen(1, true);
                fadingOut = false;
            }
        }
    }

    /**
     * Paints the HUD below the map in fixed coordinates sized for a 176 px wide screen. With the
     * mission clipY of 150, panelY is 172, giving a black 176 x 40 band from y 172 and a grey band
     * from 164 to 191 over it. In phase 0 or 2 with no pending item action it adds the HUD frames
     * and the equipped weapon's icon. It then draws the open menu's panel with a selection bar and
     * scroll markers when rows lie above or below the visible three.
     */
    private void drawActionBar(Graphics graphics)
    {
        int panelY = clipY + 22;
        graphics.setColor(0);
        graphics.setClip(clipX, panelY, 176, 40);
        graphics.fillRect(clipX, panelY, 176, 40);
        graphics.setColor(0x3d3d3d);
        graphics.setClip(clipX, panelY - 8, 176, 27);
        graphics.fillRect(clipX, panelY - 8, 176, 27);
        graphics.setClip(0, 160, 176, 15);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, 164, 176, 164);
        game.sprites.drawFrame(graphics, game.sprites.clipIds[19], 0, 58);
        if((game.level.phase == 0 || game.level.phase == 2) && pendingAction != 5)
        {
            game.sprites.drawFrame(graphics, game.sprites.clipIds[31], 71, 40);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[31], 74, 40);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[31], 77, 40);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[20], 12, 26);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[21], 130, 22);
            Unit unit = game.level.units[game.level.selectedUnit];
            drawPanel(graphics, 74, panelY + 4, 27, 14);
            if(unit.stats[5] >= 0)
                game.sprites.drawFrame(graphics, game.sprites.clipIds[9 + game.weaponClass[unit.stats[5]]], 88, 29);
        }
        if(actionMenuOpen || turnMenuOpen)
        {
            if(actionMenuOpen)
            {
                drawPanel(graphics, 0, 162, 64, 28);
                // With the mission clip the bar's y is 165 + 7 * menuSelect, the same 7 px step as
                // the menu rows.
                drawPanel(graphics, 2, panelY + menuSelect * 7 - 7, 54, 7);
            } else
            if(turnMenuOpen)
            {
                drawPanel(graphics, 112, 162, 64, 28);
                drawPanel(graphics, 114, panelY + menuSelect * 7 - 7, 54, 7);
            }
            if(actionMenuOpen)
            {
                if(menuTop > 0)
                    game.sprites.drawFrame(graphics, game.sprites.clipIds[7], 56, 18);
                if(menuTop + 3 < menuSize)
                    game.sprites.drawFrame(graphics, game.sprites.clipIds[8], 56, 30);
            }
        }
        if(!actionMenuOpen && !turnMenuOpen && (game.level.phase == 0 || game.level.phase == 2) && pendingAction != 5)
        {
            game.sprites.drawFrame(graphics, game.sprites.clipIds[8], 0, 47);
            game.sprites.drawFrame(graphics, game.sprites.clipIds[8], 168, 47);
        }
        menuDirty = false;
    }

    /**
     * Advances timer and settles the modal overlays before any screen logic. While an overlay is
     * showing this returns early, so the current screen's update does not run. Key 0x8000
     * dismisses it, and canvas.lastKeys is cleared so that the same press is not read again.
     */
    public final void update()
    {
        timer += game.getFrameTime();
        // The message box counts popupTimer down by frame time and closes once it drops below 0,
        // or earlier on key 0x8000. Screens 5 and 6 are then flagged to repaint fully, because
        // they draw their panels only on request.
        if(popupText != null)
        {
            popupTimer -= game.getFrameTime();
            if(popupTimer < 0)
            {
                popupText = null;
                if(game.level != null)
                    game.level.refresh = true;
                dirty = true;
                if(screenState == 5 || screenState == 6)
                {
                    listDirty = true;
                    needsRedraw = true;
                }
            } else
            {
                // On the mission screen the level is asked to refresh every frame while the box is
                // showing.
                if(screenState == 7)
                {
                    game.level.refresh = true;
                    dirty = true;
                }
                if(!game.isKeyPressed(0x8000))
                    return;
                game.canvas.lastKeys = 0;
                popupText = null;
                if(screenState == 5 || screenState == 6)
                {
                    listDirty = true;
                    needsRedraw = true;
                }
            }
        }
        if(helpText != null)
        {
            if(screenState == 7)
            {
                game.level.refresh = true;
                dirty = true;
            }
            if(!game.isKeyPressed(0x8000))
                return;
            game.canvas.lastKeys = 0;
            helpText = null;
            // Screens 5, 6 and 8 are flagged to repaint their panels and list once help closes.
            if(screenState == 5 || screenState == 6 || screenState == 8)
            {
                listDirty = true;
                needsRedraw = true;
            }
        }
        if(objectiveText != null)
        {
            if(screenState == 7)
            {
                game.level.refresh = true;
                dirty = true;
            }
            if(!game.isKeyPressed(0x8000))
                return;
            objectiveText = null;
            if(screenState == 5 || screenState == 6 || screenState == 8)
            {
                listDirty = true;
                needsRedraw = true;
            }
            // The first objective dismissed in a mission is followed once by the controls help.
            // Continuing a saved game from the main menu presets tutorialSeen, which skips this
            // help.
            if(!tutorialSeen)
            {
                helpText = "To move your character\nuse the numpad or the\ndirection buttons.\nPress the soft keys to\nbring up the menus.\nFor more info on a,\ncommand just press 0.";
                tutorialSeen = true;
            }
            // For an abort prompt, key 1024 seen at dismissal goes to the main menu; any other
            // dismissal cancels the abort.
            if(abortPending)
            {
                if(game.isKeyPressed(1024))
                {
                    setScreen(1, true);
                    return;
                }
                abortPending = false;
            }
            // lastKeys is cleared only after the abort check, so that check can still see the keys
            // of the dismissing press.
            game.canvas.lastKeys = 0;
        }
        switch(screenState)
        {
        default:
            break;

        case 0:
            updateIntro();
            break;

        case 1:
            updateMainMenu();
            break;

        case 2:
            updateCredits();
            break;

        case 3:
            updateOptions();
            break;

        case 4:
            updateTerminal();
            break;

        case 5:
            updateArmory();
            break;

        case 6:
            updateLab();
            break;

        case 7:
            updateMission();
            break;

        case 8:
            updateCommandCenter();
            break;

        case 9:
            updateEnding();
            break;
        }
    }

    /**
     * enterScreen runs first, so a screen requested during update is loaded and its clip installed
     * before anything is drawn. A visible message box forces a full repaint every frame. The
     * screen's draw method runs only when dirty, inside that screen's clip, and drawPopups then
     * adds the text and overlays. Clearing dirty afterwards means later frames repaint only popups
     * that are dirty themselves.
     */
    public final void render(Graphics graphics)
    {
        enterScreen(graphics);
        if(popupText != null)
        {
            if(screenState == 7)
                game.level.refresh = true;
            dirty = true;
        }
        if(dirty)
        {
            game.sprites.setClipRect(clipX, clipY, clipWidth, clipHeight);
            switch(screenState)
            {
            default:
                break;

            case 0:
                drawIntro(graphics);
                break;

            case 1:
                drawMainMenu(graphics);
                break;

            case 2:
                drawCredits(graphics);
                break;

            case 3:
                drawOptions(graphics);
                break;

            case 4:
                drawTerminal(graphics);
                break;

            case 5:
                drawArmory(graphics);
                break;

            case 6:
                drawLab(graphics);
                break;

            case 7:
                drawActionBar(graphics);
                break;

            case 8:
                drawCommandCenter(graphics);
                break;

            case 9:
                drawEnding(graphics);
                break;
            }
        }
        drawPopups(graphics);
        dirty = false;
    }

    /**
     * Fills a dark green box and outlines it with full-height side edges and 4 px corner ticks
     * along the top and bottom, leaving the middle of those edges open. It leaves the Graphics
     * clip set to the panel rectangle, so any later direct Graphics drawing must set its own clip.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x114422);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x2bff48);
        graphics.drawLine(x, y, x, y + height - 1);
        graphics.drawLine(x, y, x + 3, y);
        graphics.drawLine(x, y + height - 1, x + 3, y + height - 1);
        graphics.drawLine((x + width) - 1, y, (x + width) - 1, y + height - 1);
        graphics.drawLine((x + width) - 4, y, (x + width) - 1, y);
        graphics.drawLine((x + width) - 4, y + height - 1, (x + width) - 1, y + height - 1);
    }

    /**
     * Fills black, then draws grey lines wherever the absolute coordinate is a multiple of 5, so
     * grids from separate calls line up. For x 0, y 10 and width 176, vertical lines fall at 0, 5,
     * ... 175 and horizontal lines at 10, 15 and onward.
     */
    private static void drawGrid(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(0);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x343434);
        for(int gx = x; gx < x + width; gx++)
            if(gx % 5 == 0)
                graphics.drawLine(gx, y, gx, y + height);

        for(int gy = y; gy < y + height; gy++)
            if(gy % 5 == 0)
                graphics.drawLine(x, gy, x + width, gy);

    }

    /**
     * Removes only the first slot holding the item and shifts the later slots down by one, keeping
     * their order. Nothing changes when the item is not held.
     */
    final void removeItem(int slot, int item)
    {
        for(int idx = 0; idx < game.agentItemCount[slot]; idx++)
            if(game.agentItems[slot][idx] == item)
            {
                for(int shift = idx; shift < game.agentItemCount[slot] - 1; shift++)
                    game.agentItems[slot][shift] = game.agentItems[slot][shift + 1];

                game.agentItemCount[slot]--;
                return;
            }

    }

    /**
     * These three feedback sounds play only when soundOn is set. The other playSound calls in this
     * class, on screen entry and in startFade, do not check it.
     */
    private void playSelectSound()
    {
        if(soundOn)
            game.sprites.playSound(5);
    }

    private void playErrorSound()
    {
        if(soundOn)
            game.sprites.playSound(6);
    }

    private void playConfirmSound()
    {
        if(soundOn)
            game.sprites.playSound(7);
    }

    /**
     * true sets fadingIn, whose banner in updateMission later advances the campaign. false sets
     * fadingOut, which ends at the main menu. Both restart timer, which updateMission compares
     * with 2000, and both turn off level input, so game.level must be loaded.
     */
    public final void startFade(boolean fadeIn)
    {
        if(fadeIn)
        {
            fadingIn = true;
            game.sprites.playSound(2);
        } else
        {
            fadingOut = true;
            game.sprites.playSound(1);
        }
        timer = 0;
        game.level.acceptingInput = false;
    }

    /**
     * true calls selectNextUnit, false calls selectPreviousUnit. Both set pendingAction to 1 and
     * the selected unit's state to 0.
     */
    private final void switchAgent(boolean next)
    {
        if(next)
            game.level.selectNextUnit();
        else
            game.level.selectPreviousUnit();
        pendingAction = 1;
        game.level.units[game.level.selectedUnit].state = 0;
    }

    /**
     * Starts from the unit's current target in stats[12]; -1 means there is none, and then only
     * the error sound plays. Otherwise it steps in the given direction, wrapping at enemyCount,
     * until canTarget accepts a slot.
     */
    private final void cycleTarget(boolean forward, Unit unit)
    {
        targetIndex = unit.stats[12];
        if(targetIndex == -1)
        {
            playErrorSound();
            return;
        }
        // With enemyCount 4, stepping back from slot 0 wraps to 3, and stepping forward from 3
        // wraps to 0.
        do
            if(forward)
            {
                targetIndex++;
                if(targetIndex == game.level.enemyCount)
                    targetIndex = 0;
            } else
            {
                targetIndex--;
                if(targetIndex == -1)
                    targetIndex = game.level.enemyCount - 1;
            }
        while(!unit.canTarget(targetIndex));
        game.level.selectTarget();
    }

    /**
     * Current screen 0 to 9, or -1 before the first render. pendingScreen holds a setScreen
     * request until enterScreen applies it and sets it back to -1.
     */
    int screenState = -1;
    int pendingScreen = -1;
    /**
     * Time since the current screen was entered, in getFrameTime units. enterScreen, startFade and
     * the main-menu cursor moves reset it.
     */
    int timer;
    /**
     * currentTurn and totalTurns feed the phase 1 turn counter. enterScreen sets both when the
     * briefing loads the level.
     */
    int currentTurn;
    int totalTurns;
    boolean transitioning;
    /**
     * The three overlays drawn by drawPopups. popupText is a timed message counted down by
     * popupTimer, while helpText and objectiveText stay until dismissed. While any of them is
     * showing, update skips the screen logic.
     */
    String popupText;
    String helpText;
    String objectiveText;
    int popupTimer;
    /**
     * Indexed by screenState and copied into clipX to clipHeight by enterScreen. All entries are
     * 176 px wide, and only screen 6 is shorter, at 58 px.
     */
    short screenClipX[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    short screenClipY[] = {
        0, 0, 0, 0, 0, 0, 0, 150, 0, 0
    };
    short screenClipWidth[] = {
        176, 176, 176, 176, 176, 176, 176, 176, 176, 176
    };
    short screenClipHeight[] = {
        208, 208, 208, 208, 208, 208, 58, 208, 208, 208
    };
    /**
     * Active clip, set to the full screen by the constructor and then by enterScreen. Screen draw
     * methods and type 0 popups are clipped to it.
     */
    short clipX;
    short clipY;
    short clipWidth;
    short clipHeight;
    CMain game;
    Font font;
    int popupCount;
    int targetIndex;
    /**
     * Pool of up to 16 popups. Entries past popupCount are kept for reuse, and popupCount alone
     * marks which ones are live.
     */
    Popup popups[] = new Popup[16];
    int fontCount;
    /**
     * Filled by loadFonts; the drawing code here uses fonts[0] only.
     */
    FontEntry fonts[];
    /**
     * scrolling keeps the main menu repainting while its underline animates. needsRedraw asks a
     * screen to rebuild or repaint its fixed parts once. dirty makes render call the screen's draw
     * method and makes drawPopups redraw every popup on that frame.
     */
    boolean scrolling = true;
    boolean needsRedraw = true;
    boolean dirty;
    int mainCursor;
    int optionIndex;
    boolean soundOn = true;
    boolean vibrateOn = true;
    /**
     * actionMenuOpen and turnMenuOpen say which mission menu is showing. inputSuppressed makes
     * updateMission ignore one press of key 512 or 16.
     */
    public boolean actionMenuOpen;
    public boolean turnMenuOpen;
    public boolean inputSuppressed;
    /**
     * tutorialPending and helpShown show the command center help once after a new game.
     * objectiveShown makes the mission objective appear once per start.
     */
    boolean tutorialPending;
    boolean helpShown;
    boolean objectiveShown;
    /**
     * Briefing typing state: the next index into the message, the number of lines held in
     * textBuffer (at most 15), and the pixel width of the line being typed.
     */
    int textPos;
    int lineCount;
	int lineWidth;
    StringBuffer textBuffer = new StringBuffer(256);
    /**
     * Shared scratch text for lab and armory popups, emptied before each use.
     */
    StringBuffer scratchBuffer = new StringBuffer(128);
    /**
     * The lab tab (0 to 4) and the asset (0 to 3) shown by both the lab and the armory.
     */
    int tabIndex;
    int assetIndex;
    /**
     * Request to rebuild list popups or repaint list panels, set or read by the armory, lab,
     * command center and ending screens.
     */
    boolean listDirty;
    /**
     * The highlighted lab stat and the cost to raise it, both recomputed on every lab update after
     * the opening.
     */
    short upgradeValue;
    short upgradeCost;
    /**
     * listScrolled asks updateArmory to rebuild listItemIds and listCounts. listOffset and
     * listCursor place the 10-row window, listSize counts the unlocked items, and listWeight sums
     * the itemWeight of what the asset holds.
     */
    boolean listScrolled;
    int listOffset;
    int listCursor;
    int listSize;
    byte listItemIds[];
    byte listCounts[];
    int listWeight;
    int endingPage;
    int commandIndex;
    /**
     * Mission menu window: menuSize rows stored in menuLabels and menuCosts, menuTop the first of
     * three visible rows and menuSelect the row among them. itemIds maps item-menu rows to item
     * ids.
     */
    int menuSize;
    int menuTop;
    int menuSelect;
    String menuLabels[] = new String[12];
    short menuCosts[] = new short[12];
    int itemCount;
    short itemIds[] = new short[12];
    /**
     * pendingAction values set in this class are 1 to 3 for the move modes (switchAgent also sets
     * 1), 4 after firing and 5 for a kind 1 item. menuKind is the current menu kind 0 to 5, or 6
     * after a menu is closed by key.
     */
    int pendingAction;
    int menuKind;
    boolean menuDirty;
    /**
     * fadingIn and fadingOut run the end-of-mission banners for 2000 timer units. abortPending
     * waits for the abort prompt to be dismissed.
     */
    boolean fadingIn;
    boolean fadingOut;
    boolean abortPending;
    boolean newGameSetup;
    boolean newGameStarted;
    /**
     * While false, the next dismissed objective is followed once by the controls help.
     */
    boolean tutorialSeen;

    /**
     * A bitmap font. glyphs[c - first] is the sprite frame for a character code c from first to
     * last, or -1 when that code has no glyph.
     */
    static final class FontEntry
    {

        int first;
        int last;
        short glyphs[];
    }

    /**
     * One text item. Type 0 draws in the system font with color, and types 1 and 2 use the bitmap
     * font, type 2 with palette 9. A timer above zero counts the updates left, and zero or below
     * never expires. dirty marks the item for drawing on the next drawPopups.
     */
    static final class Popup
    {

        String text;
        int color;
        int timer;
        short x;
        short y;
        int type;
        boolean dirty;
    }


}
