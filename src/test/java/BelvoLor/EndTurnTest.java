/*
 * Puts an enemy in range and ends the turn. While phase 1 runs, the enemy fires snap shots until
 * its AP cannot pay for another. Then turn 2 begins with the agent's AP back at 60.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EndTurnTest {
	@Test
	public void theEnemiesActThenTheApComesBack() {
		Level level = Phone.mission(0, () -> { });
		CMain game = Phone.game;
		Unit agent = level.units[0], enemy = level.units[4];
		Phone.press(Phone.UP);
		// One step north costs 10 of the 60 AP, so the later refill to 60 is visible.
		assertEquals(50, agent.stats[10]);
		// an enemy that sees an agent in range fires snap shots while its AP lasts
		Phone.place(enemy, 2, 4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		assertEquals(1, level.phase);
		assertEquals(0, game.gameState.pendingAction);
		Phone.waitFor(() -> level.phase == 0);
		assertEquals(2, game.gameState.currentTurn);
		// With n = ENEMY_AP / snapCost[0] shots fired, the remainder of ENEMY_AP is left, and n of
		// the 12 rounds are gone.
		assertEquals(Level.ENEMY_AP % game.snapCost[0], enemy.stats[10]);
		assertEquals(12 - Level.ENEMY_AP / game.snapCost[0], (enemy.weapons[0] >> 8) & 0xff);
		assertEquals(60, agent.stats[10]);
		assertEquals(1, game.gameState.pendingAction);
	}
}
