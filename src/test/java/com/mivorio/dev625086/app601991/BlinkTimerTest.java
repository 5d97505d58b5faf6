/*
 * Checks that BlinkTimer calls its callback once per INTERVAL_MS on the main looper between
 * start() and stop().
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
	@Test
	public void ticksOnTheMainLooperFromStartUntilStop() {
		AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);

		timer.start();
		// A second start() does not add ticks: three intervals give exactly three.
		timer.start();
		ShadowLooper.idleMainLooper(3 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
		assertEquals(3, ticks.get());

		timer.stop();
		ShadowLooper.idleMainLooper(3 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
		// After stop(), three more intervals add no ticks.
		assertEquals(3, ticks.get());
	}
}
