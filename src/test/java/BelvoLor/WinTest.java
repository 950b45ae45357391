/*
 * Kills both enemies of mission 0. Phase 2 must hold during the fade, and the next briefing must
 * open with missionLevel 1 and funds raised by level.reward. Record 2's first byte must hold the
 * new level.
 */
package BelvoLor;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WinTest {
	@Test
	public void winningAddsTheRewardSavesAndOpensTheNextBriefing() throws Exception {
		Level level = Phone.mission(0, () -> { });
		CMain game = Phone.game;
		int funds = game.funds;
		level.units[4].stats[9] = 0;
		level.units[5].stats[9] = 0;
		Phone.waitFor(() -> game.gameState.fadingIn);
		assertEquals(2, level.phase);
		Phone.waitFor(() -> game.gameState.screenState == 4);
		assertEquals(1, game.missionLevel);
		assertEquals(funds + level.reward, game.funds);
		RecordStore rs = RecordStore.openRecordStore("BlackOps", false);
		assertEquals(1, rs.getRecord(2)[0]);
		rs.closeRecordStore();
	}
}
