/*
 * Checks that pound and star walk the selection forward and back over the four agents, skipping
 * the dead.
 */
package BelvoLor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AgentSwitchTest {
	@Test
	public void starAndPoundChangeAgentOverTheLiving() {
		Level level = Phone.mission(0, () -> { });
		Phone.press(Phone.POUND);
		assertEquals(1, level.selectedUnit);
		Phone.press(Phone.STAR);
		assertEquals(0, level.selectedUnit);
		Phone.press(Phone.STAR);
		// Stepping back adds 3 modulo 4, so from agent 0 it wraps to 3.
		assertEquals(3, level.selectedUnit);
		level.units[0].stats[9] = 0;
		Phone.press(Phone.POUND);
		// From 3 the next is 0, which is dead, so the loop goes on to 1.
		assertEquals(1, level.selectedUnit);
		// the selected agent's death moves the selection on
		level.units[1].stats[9] = 0;
		Phone.sleep(250);
		// checkOutcome scans from agent 3 downward and takes the first living one, so 3 is chosen
		// over 2.
		assertEquals(3, level.selectedUnit);
	}
}
