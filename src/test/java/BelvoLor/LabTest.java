package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LabTest {
	@Test
	public void upgradesTakeTheirCostAndRefuseWithoutChange() {
		CMain game = Phone.commandCenter();
		Phone.screen(8);
		Phone.press('5');
		Phone.screen(6);
		int funds = game.funds;
		int start = game.globals[3];
		// tab 0 is accuracy; 5 buys 10 points at globals[1] + globals[2] * (value - globals[3])
		Phone.press('5');
		assertEquals(start + 10, game.agentAccuracy[0]);
		assertEquals(funds - game.globals[1], game.funds);
		// the second asset is another slot
		Phone.press(Phone.RIGHT);
		Phone.press('5');
		assertEquals(start + 10, game.agentAccuracy[1]);
		assertEquals(funds - 2 * game.globals[1], game.funds);

		game.funds = 5;
		Phone.sleep(250);
		Phone.press('5');
		assertEquals(game.stringTable[69], game.gameState.popupText);
		assertEquals(start + 10, game.agentAccuracy[1]);
		assertEquals(5, game.funds);
		Phone.press('1');
		assertNull(game.gameState.popupText);

		game.funds = 1000;
		game.agentAccuracy[1] = 150;
		Phone.sleep(250);
		Phone.press('5');
		assertEquals(game.stringTable[71], game.gameState.popupText);
		assertEquals(150, game.agentAccuracy[1]);
		assertEquals(1000, game.funds);
		Phone.press('1');

		// the summary tab shows the rank of the highest stat and the kills
		game.agentKills[1] = 3;
		Phone.press(Phone.UP);
		assertEquals(4, game.gameState.tabIndex);
		Phone.waitFor(() -> Phone.popups().contains(game.stringTable[58] + "\n3|"));
	}
}
