/*
 * Mission 2 has objective type 3 and is won only by killing unit 5; killing units 4 and 6 leaves
 * it unfinished. The win opens the ending (screen 9) without changing funds. The ending stays
 * through four presses of 5, and a fifth returns to the menu.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class EndingTest {
	@Test
	public void theLastMissionIsWonByItsTargetsAndShowsTheEnding() {
		Level level = Phone.mission(2, () -> { });
		CMain game = Phone.game;
		assertEquals(3, level.objectiveType);
		// only the flagged target counts
		level.units[4].stats[9] = 0;
		level.units[6].stats[9] = 0;
		Phone.sleep(300);
		assertFalse(level.finished);
		int funds = game.funds;
		level.units[5].stats[9] = 0;
		Phone.waitFor(() -> game.gameState.screenState == 9);
		assertEquals(funds, game.funds);
		Phone.press('5', 4);
		assertEquals(9, game.gameState.screenState);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 1);
	}
}
