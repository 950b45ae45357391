/*
 * Turns device key events into bit masks for polling, and hands painting to the level and then the
 * game state. keyPressed sets a key's bit in both pressedKeys and heldKeys; keyReleased clears
 * only the heldKeys bit; latchKeys moves the pressed bits into lastKeys and clears them. Hiding
 * clears all masks and pauses; showing after a pause marks the game state for redraw and resumes.
 */
package BelvoLor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class InputCanvas extends FullCanvas {
	
	CMain midlet;
	
	int lastKeys;
	int heldKeys;
	
	int pressedKeys;
	static boolean rightArrowKey = false;
	
	public InputCanvas(CMain midlet) {
		this.midlet = midlet;
		
		lastKeys = 0;
		heldKeys = 0;
		
		pressedKeys = 0;
	}
	
	public final void hideNotify() {
		// Clearing every mask here means no key stays held or pressed across the pause.
		lastKeys = 0;
		heldKeys = 0;
		
		pressedKeys = 0;
		
		midlet.pauseApp();
	}
	
	public final void showNotify() {
		if(midlet.wasPaused) {
			if(midlet.gameState.screenState == 8 || midlet.gameState.screenState == 5 || midlet.gameState.screenState == 6) {
				midlet.gameState.transitioning = true;
				midlet.gameState.needsRedraw = true;
			}
			
			midlet.gameState.dirty = true;
			
			if(midlet.gameState.screenState == 7)
				midlet.gameState.objectiveText = "         Game Paused\n"	+	"      Press any key to \n"	+	"           continue";
		}
		
		midlet.wasPaused = false;
		
		midlet.startApp();
	}
	
	// Maps a device key code to its bit in the key masks, or -1 if the key is not used
	private static int keyToMask(int keyCode) {
		rightArrowKey = false;
		
		if(keyCode >= 49 && keyCode <= 57) {
			// Keys '1' to '9' map to bits 0 to 8, so '5' (code 53) gives 1 << 4 = 16.
			return 1 << keyCode - 49;
			
		} else if(keyCode == 42) {
			return 2048;
			
		} else if(keyCode == 48) {
			return 4096;
			
		} else if(keyCode == 35) {
			return 8192;
			
		} else if(keyCode == -1) {
			return 2;
			
		} else if(keyCode == -2) {
			return 128;
			
		} else if(keyCode == -3) {
			return 8;
			
		} else if(keyCode == -4) {
			// The flag is reset at the top of each call, so it is true only when the last mapped
			// code was -4.
			rightArrowKey = true;
			return 32;
			
		} else if(keyCode == -5) {
			return 16;
			
		} else if(keyCode == -6) {
			return 512;
			
		} else if(keyCode == -7) {
			return 1024;
			
		} else if(keyCode == -8)
			return 4096;
		else
			return -1;
	}
	
	public final void keyPressed(int keyCode) {
		int mask;
		
		if((mask = keyToMask(keyCode)) == -1)
				return;
		
			pressedKeys |= mask;
			// marks that some key was pressed since the last poll
			pressedKeys |= 0x8000;
			heldKeys |= mask;
	}
	
	public final void keyReleased(int keyCode) {
		int mask;
		
		if((mask = keyToMask(keyCode)) == -1)
			return;
		
		// The pressed bit is kept, so a quick tap still shows in the next latchKeys.
		heldKeys &= ~mask;
	}
	
	public final void latchKeys() {
		// A press is seen in lastKeys for exactly one latch period.
		this.lastKeys = this.pressedKeys;
		this.pressedKeys = 0;
	}
	
	public final void paint(Graphics g) {
		if(midlet.level != null) {
			try {
				// A NullPointerException from the level is swallowed so the game state still
				// renders.
				midlet.level.paint(g);
			} catch (NullPointerException n) {}
		}
		
		if(midlet.gameState != null) {
			midlet.gameState.render(g);
		}
	}
}
