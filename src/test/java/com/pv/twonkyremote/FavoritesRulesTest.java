/*
 * Drives the app through a harness serving the folder Den to the renderer Kitchen: the same song
 * is added to Favorites twice, a video is added once, and Queue All under Favorites is tapped. The
 * duplicate shows only as a toast, and the renderer's queue must end up holding exactly the two
 * distinct items.
 */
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

/** Favorites: an item is kept once; Queue All on a server's favorites (all types) queues every one of them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FavoritesRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addedOnceAndQueuedAll() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/one.mp3", "Videos/trip.mp4");
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");
		XferSteps.open(h, "Music");
		XferSteps.contextMenu(h, 0, "one", R.string.addToFavorites);
		// The second add of one must not create a second entry; the toast asserted next is its
		// only sign, and the queue of two items checked at the end confirms it.
		XferSteps.contextMenu(h, 0, "one", R.string.addToFavorites);
		assertEquals("one is already in Favorites", ShadowToast.getTextOfLatestToast());
		h.back();
		XferSteps.open(h, "Videos");
		XferSteps.contextMenu(h, 0, "trip", R.string.addToFavorites);
		h.back();
		XferSteps.open(h, "Favorites");
		// The tap waits until the Queue All row reports itself enabled, so it is never sent to a
		// row that is still disabled.
		h.idleUntil("Queue All enabled", () -> XferSteps.row(h, 0, "Queue All").isEnabled());
		Thread.sleep(1100); // taps within a second of the last are ignored
		XferSteps.open(h, "Queue All");
		h.idleUntil("the done toast", () -> "2 items queued".equals(ShadowToast.getTextOfLatestToast()));
		// The probe reads the queue of the renderer bookmarked by the music tab's queue, which
		// first run set to Kitchen.
		PlaySteps.Probe kitchen = new PlaySteps.Probe(HomeScreen.GetQueue(HomeScreen.MUSIC_TAB).GetRendererBookmark());
		// The expected order, one before trip, is the order in which the two were added.
		assertEquals(Arrays.asList("one", "trip"), kitchen.queue());
	}
}
