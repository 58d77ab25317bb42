package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;


import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Queue all: the Queue All row of a folder of three tracks queues them to the music renderer in order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class QueueAllTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void threeTracksAreQueuedInOrder() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/Live/a one.mp3", "Music/Live/b two.mp3", "Music/Live/c three.mp3");
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");
		XferSteps.open(h, "Music");
		XferSteps.open(h, "Live");
		h.idleUntil("Queue All enabled", () -> XferSteps.row(h, 0, "Queue All").isEnabled());
		Thread.sleep(1100); // taps within a second of the home screen's start are ignored
		XferSteps.open(h, "Queue All");
		PlaySteps.Probe kitchen = new PlaySteps.Probe(HomeScreen.GetQueue(HomeScreen.MUSIC_TAB).GetRendererBookmark());
		h.idleUntil("the done toast", () -> "3 items queued".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("a one", "b two", "c three"), kitchen.queue());
	}
}
