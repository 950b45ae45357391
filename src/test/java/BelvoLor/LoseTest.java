/*
 * All four agents' health is set to 0; the game must fade out to the main menu with missionLevel
 * left at 0.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoseTest {
	@Test
	public void losingTheSquadReturnsToTheMainMenu() {
		Level level = Phone.mission(0, () -> { });
		CMain game = Phone.game;
		for (int i = 0; i < 4; i++) level.units[i].stats[9] = 0;
		Phone.waitFor(() -> game.gameState.fadingOut);
		Phone.waitFor(() -> game.gameState.screenState == 1);
		assertEquals(0, game.missionLevel);
	}
}
