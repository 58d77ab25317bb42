/*
 * Downloads one item from Shelf into the default music folder and checks its bytes. A repeated
 * download must show the unable-to-create-file toast, since the file exists. A sparse 3 GB file on
 * the same server is checked only for having a download entry in its context menu. The download
 * manager opened from settings must then show no downloads, 0.0 MB and a disabled cancel-all
 * button.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An item downloaded from its context menu lands in the music download folder, a second time the
 * user is told the file exists; the manager then lists nothing left.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadItemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final File dest = new File(Global.DEFAULT_MUSIC_FOLDER, "XferItem.mp3");

	@After
	public void clean() {
		dest.delete();
	}

	@Test
	public void itemDownloadsWithTheSameBytesAndTheManagerShowsItDone() throws Exception {
		clean();
		AppHarness h = new AppHarness(tmp.getRoot());
		byte[] data = XferSteps.write(new File(h.server("Shelf"), "Music/XferItem.mp3"), 20000);
		// setLength on a new RandomAccessFile extends it without writing data, and
		// try-with-resources closes it.
		try (RandomAccessFile big = new RandomAccessFile(new File(h.server("Shelf"), "Music/Big.mp3"), "rw")) {
			big.setLength(3L << 30); // 3 GB, sparse
		}
		h.renderer("Box");
		h.firstRun("Shelf", "Box");

		XferSteps.open(h, "Music");
		// a file over 2 GB is offered for download too
		XferSteps.row(h, 0, "Big").performLongClick();
		h.step();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Menu entries come back as bracketed texts, so the expected entry is wrapped in brackets.
		List<String> offered = AppHarness.texts(menu.getWindow().getDecorView());
		assertTrue(offered.toString(), offered.contains("[" + h.front().getString(R.string.download) + "]"));
		// Closes this menu before the next context menu is opened.
		menu.dismiss();
		XferSteps.contextMenu(h, 0, "XferItem", R.string.download);
		h.idleUntil("the downloaded file", () -> dest.exists());
		assertArrayEquals(data, XferSteps.read(dest));
		XferSteps.contextMenu(h, 0, "XferItem", R.string.download); // again: the file is there
		// Polls, because the toast comes after the download attempt; showedToast checks every
		// toast shown, not only the latest.
		h.idleUntil("told it exists", () -> ShadowToast.showedToast(h.front().getString(R.string.unableToCreateFile)));

		h.menu(R.id.settings);
		h.waitFor(SettingsScreen.class);
		h.tapRow(android.R.id.list, h.front().getString(R.string.settingsScreenItemDownloadManager));
		DownloadManagerScreen manager = h.waitFor(DownloadManagerScreen.class);
		h.show();
		List<String> shown = AppHarness.texts(manager.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("No downloads") && shown.contains("0.0 MB of 0.0 MB"));
		// With nothing left, cancel all is disabled.
		assertFalse(manager.findViewById(R.id.cancelAllButton).isEnabled());
	}
}
