/*
 * Fires snap shots from agent 0 at an enemy with 1 health placed in range. Each shot's AP and
 * ammunition cost is checked, until the enemy dies and the kill is counted for agent 0.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FireTest {
	@Test
	public void aShotSpendsApAndARoundAndCanKill() {
		Level level = Phone.mission(0, () -> { });
		CMain game = Phone.game;
		// at the start both enemies are out of the pistol's range
		Phone.press('5');
		// Fire with no enemy in range shows string 74 as a popup; 1 dismisses it.
		assertEquals(game.stringTable[74], game.gameState.popupText);
		Phone.press('1');

		Unit agent = level.units[0], enemy = level.units[5];
		Phone.place(enemy, 2, 4);
		enemy.stats[9] = 1;
		agent.stats[2] = 200;
		// The loop ends at the first kill or after five shots.
		for (int shot = 1; shot <= 5 && enemy.stats[9] > 0; shot++) {
			// AP is refilled before each shot, so the cost check always starts from 60.
			agent.stats[10] = 60;
			Phone.sleep(150);
			Phone.press('5');
			assertTrue(game.gameState.actionMenuOpen);
			assertEquals(2, game.gameState.menuKind);
			assertEquals(1, agent.stats[12]);
			Phone.press(Phone.DOWN);
			Phone.press('5');
			assertEquals(60 - game.snapCost[0], agent.stats[10]);
			// Rounds sit in bits 8 to 15 of weapons[0]; the full magazine of 12 loses one per
			// shot, so it holds 11 after the first.
			assertEquals(12 - shot, (agent.weapons[0] >> 8) & 0xff);
			Phone.waitFor(() -> agent.state == 0 && game.gameState.pendingAction == 1);
		}
		assertEquals(0, enemy.stats[9]);
		assertEquals(1, game.agentKills[0]);
		assertEquals(0, level.phase);
	}
}
