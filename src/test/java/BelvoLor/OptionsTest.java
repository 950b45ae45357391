/*
 * Opens Options (screen 3), where sound and vibration start on, and turns both off. Back on the
 * menu, the cursor is still on Options. It then exits through the menu and checks that record 1 of
 * the BlackOps store holds both settings as zero bytes.
 */
package BelvoLor;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
	@Test
	public void optionsToggleSoundAndVibrationAndExitKeepsThem() throws Exception {
		CMain game = Phone.menu();
		// moving the cursor plays the select tone, and the game goes on
		Phone.press(Phone.DOWN, 2);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 3);
		assertTrue(game.gameState.soundOn && game.gameState.vibrateOn);
		// 5 switches off the first row; the second row is switched with the left soft key after
		// moving down.
		Phone.press('5');
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(game.gameState.soundOn);
		assertFalse(game.gameState.vibrateOn);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 1);
		assertEquals(2, game.gameState.mainCursor);
		// Two rows below Options is Exit, whose 5 ends the MIDlet with the settings kept in record
		// 1.
		Phone.press(Phone.DOWN, 2);
		Phone.press('5');
		Phone.waitFor(() -> CMain.instance == null);
		RecordStore rs = RecordStore.openRecordStore("BlackOps", false);
		assertArrayEquals(new byte[] { 0, 0 }, rs.getRecord(1));
		rs.closeRecordStore();
	}
}
