/*
 * Showing another Form hides the canvas, and the loop must pause with gameState.timer frozen for
 * half a second. Setting the canvas back resumes the loop, and the timer moves on.
 */
package BelvoLor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest {
	@Test
	public void hideThenShowPausesAndResumesTheLoop() {
		CMain game = Phone.menu();
		Display display = Display.getDisplay(game);
		display.setCurrent(new Form("Call"));
		Phone.waitFor(() -> game.paused);
		int timer = game.gameState.timer;
		Phone.sleep(500);
		assertEquals(timer, game.gameState.timer);
		display.setCurrent(game.canvas);
		Phone.waitFor(() -> !game.paused);
		Phone.waitFor(() -> game.gameState.timer > timer);
	}
}
