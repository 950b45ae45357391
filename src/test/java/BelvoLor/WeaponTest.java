package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WeaponTest {
	@Test
	public void reloadAndSwitchToTheChosenWeapon() {
		Level level = Phone.mission(0, () -> {
			CMain game = Phone.game;
			game.agentItems[0][1] = 6;
			game.agentItems[0][2] = 2;
			game.agentItemCount[0] = 3;
		});
		CMain game = Phone.game;
		Unit agent = level.units[0];
		// firearms in id order, each with a full magazine and spare clips
		assertEquals(0, agent.weapons[0] & 0xff);
		assertEquals(2, agent.weapons[1] & 0xff);
		assertEquals(6, agent.weapons[2] & 0xff);
		assertEquals(0, agent.stats[5]);

		agent.weapons[0] = agent.weapons[0] & ~0xff00 | 5 << 8;
		Phone.sleep(150);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN, 3);
		Phone.press('5');
		assertEquals(60 - game.globals[5], agent.stats[10]);
		assertEquals(12, (agent.weapons[0] >> 8) & 0xff);
		assertEquals(game.globals[6] - 1, (agent.weapons[0] >> 16) & 0xff);

		// the weapon menu lists SMG and Rifle; the second row is taken
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN, 4);
		Phone.press('5');
		assertEquals(4, game.gameState.menuKind);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		assertEquals(6, agent.stats[5]);
		assertEquals(2, agent.stats[11]);
		assertEquals(60 - game.globals[5] - game.globals[4], agent.stats[10]);

		// the Back row costs nothing, whatever AP is left; the action menu is still open
		Phone.press(Phone.DOWN, 4);
		Phone.press('5');
		Phone.press(Phone.DOWN, 2);
		Phone.press('5');
		assertNull(game.gameState.popupText);
		assertEquals(0, game.gameState.menuKind);
	}
}
