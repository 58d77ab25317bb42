package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Browse: each tab lists the server's root; a folder opens, Back returns; rows show a title and a second line. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LibraryBrowseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The rows of the library list in front, once it shows a row holding text. */
	static String rows(AppHarness h, String text) {
		XferSteps.row(h, 0, text);
		return AppHarness.texts(XferSteps.libraryList(h.front())).toString();
	}

	@Test
	public void tabsListTheRootAndFoldersOpenAndClose() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/Band/Live/one.mp3", "Music/Band/Live/two.mp3", "Videos/trip.mp4", "Photos/sea.png");
		h.renderer("Kitchen");
		HomeScreen home = h.firstRun("Den", "Kitchen");
		String root = "[[Music], [Photos], [Videos], [Favorites]]";
		for (int tab : new int[] {R.id.video_tab, R.id.photos_tab, R.id.music_tab}) {
			h.click(tab);
			assertEquals(root, rows(h, "Music"));
		}
		XferSteps.open(h, "Music");
		XferSteps.open(h, "Band");
		XferSteps.open(h, "Live");
		assertEquals("[[Queue All], [one | Band / Live | Queue], [two | Band / Live | Queue]]", rows(h, "one"));
		h.back();
		assertEquals("[[Queue All], [Live]]", rows(h, "Live"));
		h.back();
		h.back();
		assertEquals(root, rows(h, "Music"));
		h.idleFor(1000);
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.library_list_container)).getChildCount());
	}
}
