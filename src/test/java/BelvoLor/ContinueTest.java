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
		assertEquals(0, game.saveState);
		assertEquals(game.globals[0], game.saveValue);
		assertArrayEquals(new short[] { 60, 60, 60, 60 }, game.slotC);
		Phone.press('5');
		Phone.screen(8);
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
		game.saveState = 1;
		game.slotExtra[3] = 2;
		int funds = game.saveValue;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);

		game.resetSlots();
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);
		assertEquals(1, game.saveState);
		assertEquals(funds, game.saveValue);
		assertArrayEquals(new short[] { 70, 60, 60, 60 }, game.slotB);
		assertArrayEquals(new short[] { 0, 0, 0, 2 }, game.slotExtra);
		assertArrayEquals(new short[] { 2, 1, 1, 1 }, game.slotSizes);
		assertEquals(2, game.slotData[0][1]);

		// a New Game after it starts the kills from 0 again
		Phone.press('5');
		Phone.screen(8);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);
		Phone.press(Phone.UP);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);
		assertArrayEquals(new short[] { 0, 0, 0, 0 }, game.slotExtra);
	}
}
