/*
 * Pins TimeFormat.format on milliseconds: a part second drops (999 gives 0:00), and hours show
 * only from 3,600,000 on (3,607,000 gives 1:00:07).
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
	@Test
	public void minutesAndSecondsUnderAnHourThenHours() {
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("1:05", TimeFormat.format(65_000));
		assertEquals("59:59", TimeFormat.format(3_599_000));
		assertEquals("1:00:07", TimeFormat.format(3_607_000));
		assertEquals("12:34:56", TimeFormat.format(45_296_000));
	}
}
