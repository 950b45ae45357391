/*
 * Walks the command center's options. The first opens screen 6, the second opens screen 5 with the
 * left soft key, and the third opens the briefing; the right soft key returns to screen 8 from the
 * first two. It then checks that the briefing keeps only its last 15 lines. Finally, the right
 * soft key saves into record 2 of the BlackOps store and goes to the menu.
 */
package BelvoLor;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommandCenterTest {
	@Test
	public void eachOptionOpensItsScreenAndTheRightSoftKeySaves() throws Exception {
		CMain game = Phone.commandCenter();
		Phone.screen(8);
		Phone.press('5');
		Phone.screen(6);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(8);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		Phone.screen(5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(8);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);

		// the briefing keeps its last 15 lines when the text is longer
		game.paused = true;
		Phone.sleep(300);
		StringBuilder text = new StringBuilder();
		// Twenty two-character lines, "a\n" to "t\n", make 40 characters; keeping the last 15
		// lines drops the first 5, so the result is substring(10).
		for (int i = 0; i < 20; i++) text.append((char) ('a' + i)).append('\n');
		game.level.message = text.toString();
		game.gameState.textPos = 0;
		game.gameState.lineCount = 0;
		game.gameState.textBuffer.setLength(0);
		game.paused = false;
		Phone.waitFor(() -> game.gameState.textPos == 40);
		assertEquals(text.substring(10), game.gameState.textBuffer.toString());

		Phone.press('5');
		Phone.screen(8);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);
		RecordStore rs = RecordStore.openRecordStore("BlackOps", false);
		assertTrue(rs.getRecord(2).length >= 33);
		rs.closeRecordStore();
	}
}
