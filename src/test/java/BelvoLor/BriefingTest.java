package BelvoLor;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BriefingTest {
	@Test
	public void newGameTypesTheBriefingThenGoesToTheCommandCenter() throws Exception {
		CMain game = Phone.menu();
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);
		Level level = game.level;
		assertTrue(level.message.length() > 1 && level.message.endsWith("\n"));
		Phone.waitFor(() -> game.gameState.textPos == level.message.length());
		assertEquals(level.message, game.gameState.textBuffer.toString());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 8);

		// a level block with another start marker is refused
		game.input = new ByteArrayInputStream(new byte[] { 0x4b, 1 });
		Level other = new Level(game);
		assertFalse(other.load());
		assertEquals("", other.message);
		game.input = null;
	}
}
