/*
 * Checks Continue. With no save it starts at mission 0 with globals[0] funds and speed 60. After a
 * campaign saved from the command center, it restores the mission level, funds, accuracy, kills
 * and items, even once resetCampaign has run. A New Game afterwards starts the kills from zero.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ContinueTest {
	@Test
	public void continueBringsBackTheSavedCampaign() {
		CMain game = Phone.menu();
		// with no save, Continue starts as a new game
		Phone.press(Phone.DOWN);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);
		assertEquals(0, game.missionLevel);
		assertEquals(game.globals[0], game.funds);
		assertArrayEquals(new short[] { 60, 60, 60, 60 }, game.agentSpeed);
		Phone.press('5');
		Phone.screen(8);
		// In the lab, 5 buys agent 0 ten accuracy (60 to 70); on screen 5, the second row's 5
		// gives agent 0 a second item with id 2.
		Phone.press('5');
		Phone.screen(6);
		Phone.press('5');
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(8);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		Phone.screen(5);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(8);
		// as after a won mission
		game.missionLevel = 1;
		game.agentKills[3] = 2;
		// Funds are read after the purchases, so the loaded value can be compared with what was
		// saved.
		int funds = game.funds;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);

		// After resetCampaign, the values checked next must come back from the save.
		game.resetCampaign();
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);
		assertEquals(1, game.missionLevel);
		assertEquals(funds, game.funds);
		assertArrayEquals(new short[] { 70, 60, 60, 60 }, game.agentAccuracy);
		assertArrayEquals(new short[] { 0, 0, 0, 2 }, game.agentKills);
		assertArrayEquals(new short[] { 2, 1, 1, 1 }, game.agentItemCount);
		assertEquals(2, game.agentItems[0][1]);

		// a New Game after it starts the kills from 0 again
		Phone.press('5');
		Phone.screen(8);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);
		// UP moves from Continue, entry 1, to New Game, entry 0.
		Phone.press(Phone.UP);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);
		assertArrayEquals(new short[] { 0, 0, 0, 0 }, game.agentKills);
	}
}
