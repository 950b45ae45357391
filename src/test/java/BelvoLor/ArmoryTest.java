package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ArmoryTest {
	CMain game;

	/** Presses a key on the armory and, when refused, checks the box and that nothing changed. */
	void refused(int key, String text) {
		int funds = game.funds, size = game.agentItemCount[0];
		Phone.press(key);
		assertEquals(text, game.gameState.popupText);
		assertEquals(funds, game.funds);
		assertEquals(size, game.agentItemCount[0]);
		Phone.press('1');
	}

	void bought(int item) {
		int funds = game.funds, size = game.agentItemCount[0];
		Phone.press('5');
		assertEquals(funds - game.itemPrice[item], game.funds);
		assertEquals(size + 1, game.agentItemCount[0]);
		assertEquals(item, game.agentItems[0][size]);
	}

	/** Moves the list cursor to a row. */
	void row(int row) {
		while (game.gameState.listOffset + game.gameState.listCursor != row) Phone.press(Phone.DOWN);
	}

	@Test
	public void buyingAndSellingTakeAndRefundThePrice() {
		game = Phone.commandCenter();
		Phone.screen(8);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		Phone.screen(5);
		// the first mission's list: 0 Pistol, 1 SMG, 2 Shotgun, 3 Rifle, 4 Sniper, 5 MG,
		// 6 Frag, 7 Mini Frag, 8 Vest, 9 Kevlar, 10 Medkit
		assertEquals(11, game.gameState.listSize);
		game.funds = 3000;
		Phone.sleep(250);
		row(1);
		bought(2);
		refused('5', "Can only buy 1");
		row(6);
		bought(12);
		bought(12);
		row(8);
		bought(15);
		row(9);
		refused('5', "Can only buy 1");
		refused('6', "Nothing to sell");
		row(10);
		bought(18);
		// selling refunds half the price
		int funds = game.funds;
		Phone.press('6');
		assertEquals(funds + game.itemPrice[18] / 2, game.funds);
		assertEquals(5, game.agentItemCount[0]);

		game.funds = 10;
		Phone.sleep(250);
		refused('5', game.stringTable[69]);
		game.funds = 3000;
		row(5);
		refused('5', game.stringTable[70]);
		row(7);
		while (game.agentItemCount[0] < 12) bought(14);
		refused('5', "Item Limit Reached");
	}
}
