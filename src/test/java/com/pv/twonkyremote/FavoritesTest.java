/*
 * Serves Den with one real WAV and a video, adds each to Favorites from its context menu, and
 * checks the Favorites rows by their texts. It then plays one on Kitchen and removes trip from its
 * own row's menu, reading the rows again afterwards.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Favorites: two items added from their context menus are listed by type under Favorites, one plays there, one is removed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FavoritesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void twoAddedAreListedOnePlaysOneIsRemoved() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den", "Music/Band/Live/two.mp3", "Videos/trip.mp4");
		// Only one is written as a real WAV, so that playing it later has audio; the other items
		// are the plain files the server was created with.
		PlaySteps.wav(new File(den, "Music/Band/Live/one.wav"), 30);
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");
		XferSteps.open(h, "Music");
		XferSteps.open(h, "Band");
		XferSteps.open(h, "Live");
		XferSteps.contextMenu(h, 0, "one", R.string.addToFavorites);
		assertEquals("Added one to Favorites", ShadowToast.getTextOfLatestToast());
		// Three Backs climb out of Live, Band and Music to the server's root.
		h.back();
		h.back();
		h.back();
		XferSteps.open(h, "Videos");
		XferSteps.contextMenu(h, 0, "trip", R.string.addToFavorites);
		h.back();
		XferSteps.open(h, "Favorites");
		// rows first waits for a row showing trip, so the list is read only after both favorites
		// have loaded.
		assertEquals("[[Queue All], [one | Band | Queue], [trip | Queue]]", LibraryBrowseTest.rows(h, "trip"));

		Thread.sleep(1100); // taps within a second of the last are ignored
		XferSteps.open(h, "one");
		PlaySteps.Probe kitchen = new PlaySteps.Probe(HomeScreen.GetQueue(HomeScreen.MUSIC_TAB).GetRendererBookmark());
		// Both the play state and the title must match, so a renderer that is still starting, or
		// playing something else, does not pass.
		h.idleUntil("one playing", () -> kitchen.state() == 1 && kitchen.playing().equals("one"));

		XferSteps.contextMenu(h, 0, "trip", R.string.removeFromFavorites);
		// The rows are read again once a row showing one exists; only trip's row has gone.
		assertEquals("[[Queue All], [one | Band | Queue]]", LibraryBrowseTest.rows(h, "one"));
	}
}
