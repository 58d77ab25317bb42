package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Rows and the queue: Queue All stays off in a folder of folders; a row's queue button queues its
 * item and takes it out again; what a tab played is recent on that tab only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class QueueRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queueButtonsAndRecentsFollowTheirRows() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den", "Music/Band/Live/two.mp3");
		PlaySteps.wav(new File(den, "Music/Band/one.wav"), 30);
		h.renderer("Kitchen");
		HomeScreen home = h.firstRun("Den", "Kitchen");
		XferSteps.open(h, "Music");
		XferSteps.open(h, "Band");
		h.idleUntil("Queue All enabled", () -> XferSteps.row(h, 0, "Queue All").isEnabled());
		PlaySteps.Probe kitchen = new PlaySteps.Probe(HomeScreen.GetQueue(HomeScreen.MUSIC_TAB).GetRendererBookmark());
		for (java.util.List<String> queued : Arrays.asList(Arrays.asList("one"), Collections.<String>emptyList())) {
			Thread.sleep(1100); // taps within a second of the last are ignored
			XferSteps.row(h, 0, "one").findViewById(R.id.btn_queue_library_item).performClick();
			h.idleUntil("queue " + queued, () -> kitchen.queue().equals(queued));
		}
		Thread.sleep(1100);
		XferSteps.open(h, "one");
		h.idleUntil("one playing", () -> kitchen.state() == 1);
		h.back();
		assertFalse(XferSteps.row(h, 0, "Queue All").isEnabled());
		h.back();
		RecentsCarousel recents = (RecentsCarousel) home.findViewById(R.id.recents_carousel);
		h.idleUntil("one recent", () -> recents.getCount() == 1 && recents.getVisibility() == View.VISIBLE);
		h.click(R.id.video_tab);
		assertEquals(0, recents.getCount());
	}
}
