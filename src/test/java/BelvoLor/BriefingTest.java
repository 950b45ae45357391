/*
 * Drives a new game through the briefing (screen 4) to the command center (screen 8). Along the
 * way it checks four things: the briefing is typed into textBuffer up to textPos; a long briefing
 * is cleared on leaving; Level.load refuses a block with another marker; and loadData and seekTo
 * find a level placed past byte 32767. The last part rebuilds the data file with 32768 zero bytes
 * before the first level and shifts its offset table to match.
 */
package BelvoLor;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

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
		// The briefing must be more than one character long and end in a newline before typing is
		// awaited.
		assertTrue(level.message.length() > 1 && level.message.endsWith("\n"));
		Phone.waitFor(() -> game.gameState.textPos == level.message.length());
		assertEquals(level.message, game.gameState.textBuffer.toString());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 8);

		// a briefing that leaves more than 255 characters on the terminal is cleared when left
		Phone.waitFor(() -> game.gameState.helpText != null);
		Phone.press('1');
		Phone.screen(8);
		Phone.press(Phone.DOWN, 2);
		Phone.press('5');
		Phone.waitFor(() -> game.gameState.screenState == 4);
		StringBuffer lines = new StringBuffer();
		// Each line is 20 characters plus a newline, so 20 lines give 420 characters, well over
		// the 255 checked next.
		for (int i = 0; i < 20; i++) lines.append("TWENTY CHARACTERS ON\n");
		// The frame delay is lowered while the long text types, and put back to 100 once this part
		// is done.
		game.frameDelayMs = 10;
		game.level.message = lines.toString();
		Phone.waitFor(() -> game.gameState.textPos == game.level.message.length());
		assertTrue(game.gameState.textBuffer.length() > 255);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> game.gameState.screenState == 8);
		assertEquals(0, game.gameState.textBuffer.length());
		game.frameDelayMs = 100;

		// a level block with another start marker is refused
		game.input = new ByteArrayInputStream(new byte[] { 0x4b, 1 });
		Level other = new Level(game);
		assertFalse(other.load());
		assertEquals("", other.message);
		game.input = null;

		// a level that starts beyond byte 32767 is found
		byte[] file = Files.readAllBytes(Paths.get("target/classes/input.ame"));
		int first = game.levelOffsets[0], count = game.levelOffsetCount, table = 0;
		while (file[table] != (byte) 0x81 || file[table + 1] != count || short16(file, table + 2) != first) table++;
		// table now points at the first offset entry, past the marker and the count.
		table += 2;
		// every offset from the first level on moves by 32768: the level table and the animation
		// table's offset behind it (the fonts follow the empty animation table at once)
		byte[] padded = new byte[file.length + 32768];
		// Bytes before the first level are kept in place; everything from the first level on is
		// copied 32768 bytes later, leaving a zero gap.
		System.arraycopy(file, 0, padded, 0, first);
		System.arraycopy(file, first, padded, first + 32768, file.length - first);
		// Visits count + 1 entries: the level offsets and the animation table offset after them,
		// each raised by 32768 and written back low byte first.
		for (int at = table; at <= table + 2 * count; at += 2) {
			int value = short16(padded, at) + 32768;
			padded[at] = (byte) value;
			padded[at + 1] = (byte) (value >> 8);
		}

		// The loop is paused and given time to settle before its stream and read position are
		// replaced.
		game.paused = true;
		Phone.sleep(300);
		game.input = new ByteArrayInputStream(padded);
		game.readPos = 0;
		// loadData is private, so it is reached through reflection.
		Method loadData = CMain.class.getDeclaredMethod("loadData");
		loadData.setAccessible(true);
		assertTrue((Boolean) loadData.invoke(game));
		// The shifted offset is above 32767, which a signed 16-bit read would have turned
		// negative.
		assertEquals(first + 32768, game.levelOffsets[0]);
		// loadData used up the previous stream, so a fresh one from byte 0 is given before seeking
		// to the first level.
		game.input = new ByteArrayInputStream(padded);
		game.readPos = 0;
		assertTrue(game.seekTo(game.levelOffsets[0]));
		assertTrue(new Level(game).load());
		game.input = null;
	}

	/**
	 * Low byte first, each masked to 0..255, so the bytes 0x34, 0x12 give 0x1234.
	 */
	private static int short16(byte[] bytes, int at) {
		return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8;
	}
}
