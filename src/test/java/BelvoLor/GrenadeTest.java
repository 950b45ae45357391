/*
 * Gives agent 0 a second item, id 12, before the mission starts. The agent then throws it from the
 * action menu near an enemy with 1 health. The throw costs globals[17] AP, removes the item and
 * kills the enemy.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GrenadeTest {
	@Test
	public void aThrowSpendsApRemovesTheGrenadeAndBlastsAroundTheTile() {
		Level level = Phone.mission(0, () -> {
			CMain game = Phone.game;
			game.agentItems[0][1] = 12;
			game.agentItemCount[0] = 2;
		});
		CMain game = Phone.game;
		Unit agent = level.units[0], enemy = level.units[5];
		Phone.place(enemy, 3, 3);
		enemy.stats[9] = 1;
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN, 2);
		Phone.press('5');
		assertEquals(3, game.gameState.menuKind);
		Phone.press('5');
		assertEquals(5, game.gameState.pendingAction);
		// the aim stops at the grenade's range of 5 tiles
		Phone.press(Phone.UP, 6);
		assertEquals(2 << 8 | 2, agent.stats[7]);
		Phone.press('5');
		assertEquals(60 - game.globals[17], agent.stats[10]);
		assertEquals(1, game.agentItemCount[0]);
		assertEquals(0, enemy.stats[9]);
		Phone.waitFor(() -> agent.state == 0 && game.gameState.pendingAction == 1);
	}
}
