/*
 * Changes the music download folder through settings and the directory navigator, then downloads
 * one item and expects it only in the chosen folder. The navigator opens with TwonkyMedia checked.
 * The test goes up one level, enters XferMine, checks Tunes and backs out to the list of download
 * folders. That list must then show the Tunes path with a trailing slash.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Another music download folder chosen by navigating the phone's folders; the next download lands there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadFoldersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Under the app's base path, outside the temporary folder, so it is cleaned before and after
	 * the test.
	 */
	private final File mine = new File(Global.DEFAULT_BASE_PATH, "XferMine");
	private final File tunes = new File(mine, "Tunes");

	@After
	public void clean() {
		new File(tunes, "XferSong.mp3").delete();
		tunes.delete();
		mine.delete();
	}

	@Test
	public void chosenMusicFolderTakesTheNextDownload() throws Exception {
		clean();
		tunes.mkdirs();
		AppHarness h = new AppHarness(tmp.getRoot());
		byte[] data = XferSteps.write(new File(h.server("Shelf"), "Music/XferSong.mp3"), 12000);
		h.renderer("Box");
		h.firstRun("Shelf", "Box");

		h.menu(R.id.settings);
		h.waitFor(SettingsScreen.class);
		h.tapRow(android.R.id.list, h.front().getString(R.string.settingsScreenItemSetDownloadFolders));
		h.waitFor(SetDownloadFoldersScreen.class);
		h.tapRow(android.R.id.list, h.front().getString(R.string.musicDownloadsFolder));
		h.waitFor(DirectoryNavigatorScreen.class);
		h.show();
		// The current setting is checked before anything is changed.
		assertTrue(((RadioButton) XferSteps.row(h, android.R.id.list, "TwonkyMedia").findViewById(R.id.trbRadioButton)).isChecked());
		h.click(R.id.dirNavUpButton);
		// Clicking the row's text enters XferMine; step lets the list refresh before Tunes is
		// looked up.
		XferSteps.row(h, android.R.id.list, "XferMine").findViewById(R.id.trbText).performClick();
		h.step();
		h.show();
		View row = XferSteps.row(h, android.R.id.list, "Tunes");
		((RadioButton) row.findViewById(R.id.trbRadioButton)).setChecked(true);
		h.back();
		h.waitFor(SetDownloadFoldersScreen.class);
		// The returned row is not used; only the lookup of the new path text matters here.
		XferSteps.row(h, android.R.id.list, tunes.getPath() + "/");
		h.show();
		h.back();
		h.back();

		h.waitFor(HomeScreen.class);
		XferSteps.open(h, "Music");
		XferSteps.contextMenu(h, 0, "XferSong", R.string.download);
		File dest = new File(tunes, "XferSong.mp3");
		h.idleUntil("the download in the chosen folder", () -> dest.exists());
		assertArrayEquals(data, XferSteps.read(dest));
		// The default music folder must not get the file as well.
		assertEquals(false, new File(Global.DEFAULT_MUSIC_FOLDER, "XferSong.mp3").exists());
	}
}
