/*
 * Exit is chosen with the left soft key, and the MIDlet must be torn down: instance null, the game
 * thread finished within two seconds, and running false.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		CMain game = Phone.menu();
		// up from the first entry wraps to Exit
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> CMain.instance == null);
		game.thread.join(2000);
		assertFalse(game.thread.isAlive());
		assertFalse(game.running);
	}
}
