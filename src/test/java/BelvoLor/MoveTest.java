package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MoveTest {
	Level level;

	void check(int col, int row, int facing, int ap) {
		Unit agent = level.units[0];
		assertEquals(col, agent.posX / level.tileWidth);
		assertEquals(row, agent.posY / level.tileHeight);
		assertEquals(facing, agent.stats[0]);
		assertEquals(ap, agent.stats[10]);
	}

	/** Picks a row of the move menu: 0 walk, 1 strafe, 2 turn. */
	void mode(int row) {
		Phone.press(Phone.LEFT_SOFT);
		Phone.press('5');
		Phone.press(Phone.DOWN, row);
		Phone.press('5');
		assertEquals(row + 1, Phone.game.gameState.pendingAction);
	}

	@Test
	public void stepsAndTurnsTakeTheirApAndRefuseWithoutIt() {
		level = Phone.mission(0, () -> { });
		// agent 1 starts at 2,7 facing north with 60 AP; walking is the first mode
		check(2, 7, 0, 60);
		Phone.press(Phone.UP);
		check(2, 6, 0, 50);
		// a walk that turns costs 4 more, a diagonal step 14
		Phone.press('3');
		check(3, 5, 1, 32);
		level.units[0].stats[10] = 5;
		Phone.sleep(150);
		Phone.press(Phone.UP);
		check(3, 5, 1, 5);
		assertEquals(Phone.game.stringTable[73], Phone.game.gameState.popupText);
		Phone.press('1');
		level.units[0].stats[10] = 32;
		Phone.sleep(150);
		// strafing steps without turning; a wall refuses at no cost
		mode(1);
		Phone.press('4');
		check(2, 5, 1, 22);
		Phone.press(Phone.RIGHT);
		check(3, 5, 1, 12);
		Phone.press(Phone.RIGHT);
		check(3, 5, 1, 12);
		mode(2);
		Phone.press(Phone.DOWN);
		check(3, 5, 4, 8);
	}
}
