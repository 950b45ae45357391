package BelvoLor;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet as the phone does, in MicroEmulator's Headless host inside this JVM, and
 * presses keys on its display. One MIDlet per JVM: surefire forks a JVM for each test class.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int STAR = 42, POUND = 35;

	static CMain game;

	static CMain start() {
		Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--logCallLocation", "false", "BelvoLor.CMain" }));
		host.setDaemon(true);
		host.start();
		waitFor(() -> CMain.instance != null && MIDletBridge.getMIDletAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
		game = CMain.instance;
		waitFor(() -> game.gameState.screenState == 0);
		return game;
	}

	/** Starts the game and goes past the intro to the main menu. */
	static CMain menu() {
		start();
		press('5');
		waitFor(() -> game.gameState.screenState == 1);
		return game;
	}

	/** New Game, past the briefing and the command center's first help, to the command center. */
	static CMain commandCenter() {
		menu();
		press(FIRE);
		screen(4);
		press(FIRE);
		waitFor(() -> game.gameState.screenState == 8 && game.gameState.helpText != null);
		press('1');
		return game;
	}

	/**
	 * From the command center, Start Op on mission {@code index}, past the objective and the
	 * controls help. {@code setup} runs before the start, to give the agents items.
	 */
	static Level mission(int index, Runnable setup) {
		commandCenter();
		screen(8);
		if (index > 0) {
			// the briefing loads the mission of missionLevel
			game.missionLevel = index;
			press(DOWN, 2);
			press('5');
			waitFor(() -> game.gameState.screenState == 4);
			press('5');
			screen(8);
		}
		setup.run();
		press(index > 0 ? DOWN : UP);
		press('5');
		waitFor(() -> game.gameState.screenState == 7 && game.level.ready && game.gameState.objectiveText != null);
		press('1');
		waitFor(() -> game.gameState.helpText != null);
		press('1');
		waitFor(() -> game.gameState.helpText == null && game.gameState.objectiveText == null);
		return game.level;
	}

	/** Puts a unit on a tile and lets the squad see again. */
	static void place(Unit unit, int col, int row) {
		unit.posX = col * game.level.tileWidth;
		unit.posY = row * game.level.tileHeight;
		game.level.updateSight();
		sleep(150);
	}

	/** Waits for a screen and for its opening, during which it takes no keys. */
	static void screen(int screen) {
		waitFor(() -> game.gameState.screenState == screen && game.gameState.timer > 1000);
	}

	/** The texts shown on the screen. */
	static String popups() {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < game.gameState.popupCount; i++) all.append(game.gameState.popups[i].text).append('|');
		return all.toString();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets the game loop take it in. */
	static void press(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		sleep(250);
	}

	static void press(int code, int times) {
		for (int i = 0; i < times; i++) press(code);
	}

	static void waitFor(BooleanSupplier check) {
		long end = System.currentTimeMillis() + 20000;
		while (!check.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
		sleep(150);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
