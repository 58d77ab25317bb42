/*
 * Gives the server Hall a .device file naming its maker, then checks the root rows each tab lists.
 * It adds a photo on the photos tab and a song on the music tab, and checks that each tab's
 * Favorites shows only its own item under a Queue All row named for that tab.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A server whose maker browses by tabs (declared in its folder's .device): the Music, Video and
 * Photos tabs each list their own root, and a favourite added on a tab lists under that tab's
 * Favorites row only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LibraryTabsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachTabListsItsOwnRootAndFavorites() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File hall = h.server("Hall", "Music/Band/one.mp3", "Videos/trip.mp4", "Photos/sea.png", "Holiday/beach.png",
				"Holiday/surf.mp4");
		// Written before firstRun, so the server is first seen with this maker.
		Files.write(new File(hall, ".device").toPath(), "manufacturer=Vodafone\nmodelName=Home media\n".getBytes("UTF-8"));
		h.renderer("Kitchen");
		h.firstRun("Hall", "Kitchen");
		// The music tab is shown first after firstRun: its root lists Music but not Holiday, which
		// holds only a photo and a video.
		assertEquals("[[Music], [Favorites]]", LibraryBrowseTest.rows(h, "Music"));
		h.click(R.id.video_tab);
		assertEquals("[[Holiday], [Videos], [Favorites]]", LibraryBrowseTest.rows(h, "Videos"));
		h.click(R.id.photos_tab);
		assertEquals("[[Holiday], [Photos], [Favorites]]", LibraryBrowseTest.rows(h, "Photos"));

		XferSteps.open(h, "Photos");
		XferSteps.contextMenu(h, 0, "sea", R.string.addToFavorites);
		h.back();
		XferSteps.open(h, "Favorites");
		String photos = LibraryBrowseTest.rows(h, "sea");
		// A regular expression, because the second line of sea's row is left open here; only the
		// Queue All Photos row and a single row for sea are pinned.
		assertTrue(photos, photos.matches("\\[\\[Queue All Photos\\], \\[sea \\|[^\\]]*\\]\\]"));
		h.click(R.id.music_tab);
		XferSteps.open(h, "Music");
		XferSteps.open(h, "Band");
		XferSteps.contextMenu(h, 0, "one", R.string.addToFavorites);
		h.back();
		h.back();
		XferSteps.open(h, "Favorites");
		// Only one appears under the music tab's Favorites; sea, added on the photos tab, does
		// not.
		assertEquals("[[Queue All Songs], [one | Music | Queue]]", LibraryBrowseTest.rows(h, "one"));
	}
}
