/*
 * Queues three downloads, XferBig first, and holds XferBig at half its 600000 bytes with the
 * transfer gate. The manager is opened from the content intent of notification 500 and must list
 * all three with 0.3 MB of 0.6 MB. The gate is then moved to three quarters and released, and the
 * progress bar must read at least 75 and under 100. XferA is cancelled alone, then cancel all
 * empties the list and resets the totals. It must also disable the button and leave no Xfer file
 * in the music folder.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The download manager, opened from the download's notification: progress of a large file while it
 * downloads, one queued download cancelled, then all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final File music = new File(Global.DEFAULT_MUSIC_FOLDER);
	private final String[] names = { "XferBig", "XferA", "XferB" };

	@After
	public void clean() {
		for (String n : names) {
			new File(music, n + ".mp3").delete();
			// Partial files with the temp extension are deleted along with finished ones.
			new File(music, n + DownloadService.TEMP_EXT).delete();
		}
	}

	@Test
	public void managerShowsProgressAndCancelsOneThenAll() throws Exception {
		clean();
		AppHarness h = new AppHarness(tmp.getRoot());
		File shelf = h.server("Shelf");
		XferSteps.write(new File(shelf, "Music/XferBig.mp3"), 600000);
		XferSteps.write(new File(shelf, "Music/XferA.mp3"), 20000);
		XferSteps.write(new File(shelf, "Music/XferB.mp3"), 20000);
		h.renderer("Box");
		h.firstRun("Shelf", "Box");
		XferSteps.Gate gate = new XferSteps.Gate();
		XferSteps.observeTransfers(h, gate);

		// Armed before any download starts, so XferBig stops at 300000 of 600000 bytes, which
		// gives the 0.3 MB of 0.6 MB checked below.
		gate.arm("XferBig", 0.5f);
		XferSteps.open(h, "Music");
		for (String n : names) {
			XferSteps.contextMenu(h, 0, n, R.string.download);
		}
		// holds reaches 1 once XferBig is parked at the first gate.
		h.idleUntil("the large file half way", () -> gate.holds == 1);

		NotificationManager nm = (NotificationManager) h.front().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls, since the notification is posted from the download's own progress.
		h.idleUntil("the download's notification", () -> shadowOf(nm).getNotification(500) != null);
		Notification n = shadowOf(nm).getNotification(500);
		assertEquals("Downloading XferBig", n.tickerText.toString());
		// Starts the intent saved in the notification's PendingIntent, as a tap on it would.
		h.start(shadowOf(n.contentIntent).getSavedIntent());
		DownloadManagerScreen manager = h.waitFor(DownloadManagerScreen.class);
		XferSteps.row(h, android.R.id.list, "XferB");
		h.show();
		assertEquals(Arrays.asList("[XferBig]", "[XferA]", "[XferB]"), AppHarness.texts(manager.getListView()));
		assertTrue(AppHarness.texts(manager.findViewById(R.id.downloadManagerProgressText)).contains("0.3 MB of 0.6 MB"));

		// Re-arming before the release makes the transfer stop again at 0.75, so holds reaches 2
		// while the download is still running.
		gate.arm("XferBig", 0.75f);
		gate.release();
		h.idleUntil("the large file three quarters on", () -> gate.holds == 2);
		h.step();
		int progress = ((ProgressBar) manager.findViewById(R.id.dmProgressBar)).getProgress();
		// At least 75 because the gate held at 0.75; under 100 because the download is still held.
		assertTrue("progress " + progress, progress >= 75 && progress < 100);
		assertTrue(AppHarness.texts(manager.findViewById(R.id.downloadManagerTransferText)).contains("Downloading"));

		XferSteps.contextMenu(h, android.R.id.list, "XferA", R.string.btnCancel);
		// A fixed idle lets the cancel reach the service before the list is read.
		h.idleFor(4000);
		h.show();
		assertEquals(Arrays.asList("[XferBig]", "[XferB]"), AppHarness.texts(manager.getListView()));

		h.click(R.id.cancelAllButton);
		// Releases the held transfer after cancel all has been requested.
		gate.release();
		h.idleFor(4000);
		h.show();
		assertEquals(Arrays.asList(), AppHarness.texts(manager.getListView()));
		assertTrue(AppHarness.texts(manager.findViewById(R.id.downloadManagerProgressText)).contains("0.0 MB of 0.0 MB"));
		assertFalse(manager.findViewById(R.id.cancelAllButton).isEnabled());
		// Neither finished nor partial Xfer files may remain.
		assertEquals(Arrays.asList(), Arrays.asList(music.list((d, f) -> f.startsWith("Xfer"))));
	}
}
