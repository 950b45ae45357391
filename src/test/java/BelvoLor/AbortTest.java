/*
 * Starts mission 0, opens the right soft key menu, moves down two rows and picks with 5, expects
 * an Abort box, then confirms until screen state 1.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AbortTest {
	@Test
	public void abortReturnsToTheMainMenu() {
		Phone.mission(0, () -> { });
		CMain game = Phone.game;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN, 2);
		Phone.press('5');
		assertTrue(game.gameState.objectiveText.contains("Abort"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);
	}
}
