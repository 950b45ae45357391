/*
 * FIRE on the fourth main-menu entry opens the credits (screen 2), and the right soft key returns
 * to the menu (screen 1).
 */
package BelvoLor;

import org.junit.Test;

public class CreditsTest {
	@Test
	public void creditsOpenAndReturnToTheMenu() {
		CMain game = Phone.menu();
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> game.gameState.screenState == 2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);
	}
}
