/*
 * Checks that makeTimeString writes whole seconds as m:ss below an hour and as h:mm:ss from an
 * hour on.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
	@Test
	public void timeStringHasHoursOnlyFromAnHourOn() {
		assertEquals("0:00", MediaUtils.makeTimeString(RuntimeEnvironment.getApplication(), 0));
		// 187 s is 3 × 60 + 7, so the result is "3:07".
		assertEquals("3:07", MediaUtils.makeTimeString(RuntimeEnvironment.getApplication(), 187));
		assertEquals("59:59", MediaUtils.makeTimeString(RuntimeEnvironment.getApplication(), 3599));
		// 3723 s is 3600 + 2 × 60 + 3, so the result is "1:02:03".
		assertEquals("1:02:03", MediaUtils.makeTimeString(RuntimeEnvironment.getApplication(), 3723));
	}
}
