package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class IntroTest {
	@Test
	public void introEndsInTheMainMenu() {
		CMain game = Phone.start();
		Phone.waitFor(() -> game.gameState.screenState == 1);
		assertTrue(game.thread.isAlive());
	}
}
