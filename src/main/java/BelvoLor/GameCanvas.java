/*
 * Turns key events into bit masks and forwards lifecycle and paint calls to the shared CMain.
 * keyPressed sets bits in both pressedKeys and heldKeys, keyReleased clears only heldKeys, and
 * latchKeys moves the presses gathered so far into lastKeys once per read. paint draws the level
 * first and the game state on top of it.
 */
package BelvoLor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

	CMain main;
	int lastKeys;
	int heldKeys;
	int pressedKeys;
	static boolean rightArrowKey = false;

	public GameCanvas(CMain main) {
		this.main = main;
		this.lastKeys = 0;
		this.heldKeys = 0;
		this.pressedKeys = 0;
	}

	public final void hideNotify() {
		// Cleared so that a key held when the canvas was hidden does not stay set in heldKeys
		// after it is shown again.
		this.lastKeys = 0;
		this.heldKeys = 0;
		this.pressedKeys = 0;
		main.pauseApp();
	}

	public final void showNotify() {
		if (this.main.wasPaused) {
			if (this.main.gameState.screenState == 8 || this.main.gameState.screenState == 5 || this.main.gameState.screenState == 6) {
				this.main.gameState.transitioning = true;
				this.main.gameState.needsRedraw = true;
			}
			this.main.gameState.dirty = true;
			if (this.main.gameState.screenState == 7) {
				this.main.gameState.objectiveText = "         Game Paused\n      Press any key to \n           continue";
			}
		}
		this.main.wasPaused = false;
		this.main.startApp();
	}

	// maps a key code to its bit in the key masks, -1 if unused
	private static int keyToMask(int keyCode) {
		// rightArrowKey is reset on every call, releases included, and set only for -4.
		GameCanvas.rightArrowKey = false;
		// Digits '1' to '9' give bits 1<<0 to 1<<8, so '5' (53) gives 16, the same bit as -5, and
		// '6' (54) gives 32, the same as -4; 48 and -8 also share 4096.
		if (keyCode >= 49 && keyCode <= 57) {
			return (1 << keyCode - 49);
		}
		if (keyCode == 42) {
			return 2048;
		}
		if (keyCode == 48) {
			return 4096;
		}
		if (keyCode == 35) {
			return 8192;
		}
		if (keyCode == -1) {
			return 2;
		}
		if (keyCode == -2) {
			return 128;
		}
		if (keyCode == -3) {
			return 8;
		}
		if (keyCode == -4) {
			GameCanvas.rightArrowKey = true;
			return 32;
		}
		if (keyCode == -5) {
			return 16;
		}
		if (keyCode == -6) {
			return 512;
		}
		if (keyCode == -7) {
			return 1024;
		}
		if (keyCode == -8) {
			return 4096;
		}
		return -1;
	}

	public final void keyPressed(int keyCode) {
		int mask;
		if ((mask = keyToMask(keyCode)) == -1) {
			return;
		}
		this.pressedKeys |= mask;
		// 0x8000 lies above every key bit (the largest is 8192), so it only records that some
		// mapped key was pressed.
		this.pressedKeys |= 0x8000;
		this.heldKeys |= mask;
	}

	public final void keyReleased(int keyCode) {
		int mask;
		if ((mask = keyToMask(keyCode)) == -1) {
			return;
		}
		heldKeys &= ~mask;
	}

	public final void latchKeys() {
		// A key pressed and released between two latches still shows in lastKeys for one latch.
		this.lastKeys = this.pressedKeys;
		this.pressedKeys = 0;
	}

	public final void paint(Graphics g) {
		if (this.main.level != null) {
			this.main.level.paint(g);
		}
		if (this.main.gameState != null) {
			this.main.gameState.render(g);
		}

	}
}
