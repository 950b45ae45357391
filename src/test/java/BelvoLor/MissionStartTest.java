/*
 * Starts mission 0 with UP and 5 from the command center, then dismisses the objective and the
 * help. The level must be in phase 0 with 6 units. The status bar must show stringTable[23]
 * followed by 1, the value 60, and 12/3.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MissionStartTest {
	@Test
	public void startOpShowsTheObjectiveAndTheBar() {
		CMain game = Phone.commandCenter();
		Phone.screen(8);
		Phone.press(Phone.UP);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 7 && game.gameState.objectiveText != null);
		assertTrue(game.gameState.objectiveText.contains("Eliminate all enemies"));
		Phone.press('1');
		Phone.waitFor(() -> game.gameState.helpText != null);
		Phone.press('1');
		Level level = game.level;
		assertEquals(0, level.phase);
		assertEquals(6, level.units.length);
		String bar = Phone.popups();
		assertTrue(bar, bar.contains(game.stringTable[23] + "1|"));
		assertTrue(bar, bar.contains("|60|"));
		assertTrue(bar, bar.contains("12/3|"));
	}
}
