/*
 * Starts the MIDlet and waits for the intro to give way to the main menu with the game thread
 * alive. Then both sprite calls draw frame -1 on a 16 by 16 image and must return without error.
 */
package BelvoLor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class IntroTest {
	@Test
	public void introEndsInTheMainMenu() {
		CMain game = Phone.start();
		Phone.waitFor(() -> game.gameState.screenState == 1);
		assertTrue(game.thread.isAlive());

		// frame -1 means no frame: nothing is drawn
		Graphics g = Image.createImage(16, 16).getGraphics();
		game.sprites.drawFrame(g, -1, 0, 0);
		game.sprites.drawFramePart(g, -1, 0, 0, -1);
	}
}
