/*
 * In mission 1 (objective type 2), agent 0 is placed on 8,1 and steps north. That wins while enemy
 * unit 4 still lives, and the game fades to the next briefing with missionLevel 2.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ItemTest {
	@Test
	public void reachingTheItemTileWinsTheRetrieveMission() {
		Level level = Phone.mission(1, () -> { });
		CMain game = Phone.game;
		assertEquals(2, level.objectiveType);
		Phone.place(level.units[0], 8, 1);
		Phone.press(Phone.UP);
		assertTrue(level.units[4].stats[9] > 0);
		Phone.waitFor(() -> game.gameState.fadingIn);
		Phone.waitFor(() -> game.gameState.screenState == 4);
		assertEquals(2, game.missionLevel);
	}
}
