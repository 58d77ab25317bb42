/*
 * Queues two copies from the phone media server to Shelf and holds the large one halfway with the
 * transfer gate. While it is held, the small waiting copy is cancelled from the download manager.
 * After the gate is released, the large copy must arrive byte for byte, and the small file must
 * not appear on Shelf.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A waiting copy to another server, cancelled in the download manager, leaves the running copy to finish. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CopyCancelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final File mine = new File("/sdcard/XferCancel");

	@After
	public void clean() {
		new File(mine, "XferBig.mp3").delete();
		new File(mine, "XferSmall.mp3").delete();
		mine.delete();
	}

	@Test
	public void cancellingAWaitingCopyLeavesTheRunningOne() throws Exception {
		// Removes leftovers of an earlier run before writing, since the folder is on /sdcard
		// outside the temporary folder.
		clean();
		byte[] big = XferSteps.write(new File(mine, "XferBig.mp3"), 600000);
		XferSteps.write(new File(mine, "XferSmall.mp3"), 20000);
		AppHarness h = new AppHarness(tmp.getRoot());
		File shelf = h.server("Shelf");
		h.renderer("Box");
		HomeScreen home = h.firstRun("Phone Media Server", "Box");
		XferSteps.Gate gate = new XferSteps.Gate();
		XferSteps.observeTransfers(h, gate);
		// Armed before the copies start, so the 600000-byte transfer stops at 0.5, about 300000
		// bytes.
		gate.arm("XferBig", 0.5f);
		XferSteps.open(h, "XferCancel");
		for (String name : new String[] { "XferBig", "XferSmall" }) {
			XferSteps.contextMenu(h, 0, name, R.string.copy);
			XferSteps.copyTo(h, home, "Shelf");
		}
		// holds counts the stops the gate has made; 1 means the large copy is parked.
		h.idleUntil("the large copy half way", () -> gate.holds == 1);

		h.start(new Intent(h.front(), DownloadManagerScreen.class));
		h.waitFor(DownloadManagerScreen.class);
		XferSteps.contextMenu(h, android.R.id.list, "XferSmall", R.string.btnCancel);
		// A fixed idle lets the cancel take effect while the large copy is still held.
		h.idleFor(4000);
		gate.release();
		File copied = new File(shelf, "XferBig.mp3");
		h.idleUntil("the large copy", () -> copied.length() == big.length);
		// The extra real and idle time would let a small copy that was not cancelled show up, so
		// the absence check below means something.
		Thread.sleep(1000);
		h.idleFor(4000);
		assertArrayEquals(big, XferSteps.read(copied));
		assertFalse(new File(shelf, "XferSmall.mp3").exists());
	}
}
