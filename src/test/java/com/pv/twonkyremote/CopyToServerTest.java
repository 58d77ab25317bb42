/*
 * Copies from the phone's media server to Shelf, first one item and then a whole folder, each
 * through the context menu and the copy-to picker. Each copy is awaited by file length and then
 * compared byte for byte.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the phone's media server as the default, an item and then a folder are copied to another
 * server, chosen from a list that leaves out the phone's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CopyToServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A fixed /sdcard path; clean deletes the files before their folders, because deleting a
	 * non-empty directory fails.
	 */
	private final File mine = new File("/sdcard/XferCopy");

	@After
	public void clean() {
		new File(mine, "XferAlbum/XferC1.mp3").delete();
		new File(mine, "XferAlbum/XferC2.mp3").delete();
		new File(mine, "XferAlbum").delete();
		new File(mine, "XferSolo.mp3").delete();
		mine.delete();
	}

	@Test
	public void itemAndFolderEndUpOnTheOtherServer() throws Exception {
		// Clears any leftovers of an earlier run before the files are written.
		clean();
		byte[] solo = XferSteps.write(new File(mine, "XferSolo.mp3"), 30000);
		byte[] c1 = XferSteps.write(new File(mine, "XferAlbum/XferC1.mp3"), 11000);
		byte[] c2 = XferSteps.write(new File(mine, "XferAlbum/XferC2.mp3"), 8192);
		AppHarness h = new AppHarness(tmp.getRoot());
		File shelf = h.server("Shelf");
		h.renderer("Box");
		HomeScreen home = h.firstRun("Phone Media Server", "Box");
		XferSteps.open(h, "XferCopy");

		XferSteps.contextMenu(h, 0, "XferSolo", R.string.copy);
		XferSteps.copyTo(h, home, "Shelf");
		File copied = new File(shelf, "XferSolo.mp3");
		// Waits on length only; the byte comparison after it catches wrong content.
		h.idleUntil("the copied item", () -> copied.length() == solo.length);
		assertArrayEquals(solo, XferSteps.read(copied));

		XferSteps.contextMenu(h, 0, "XferAlbum", R.string.copyallfolder);
		XferSteps.copyTo(h, home, "Shelf");
		// Expected at Shelf's top level: the folder copy does not recreate XferAlbum there.
		File copied1 = new File(shelf, "XferC1.mp3"), copied2 = new File(shelf, "XferC2.mp3");
		h.idleUntil("the copied folder", () -> copied1.length() == c1.length && copied2.length() == c2.length);
		assertArrayEquals(c1, XferSteps.read(copied1));
		assertArrayEquals(c2, XferSteps.read(copied2));
	}
}
