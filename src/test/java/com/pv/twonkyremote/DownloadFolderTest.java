package com.pv.twonkyremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A folder downloaded from its context menu: every item in it, and in its subfolders, lands in the
 * music folder; a playlist downloaded so gives the items it names and an .m3u of them named after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadFolderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final File music = new File(Global.DEFAULT_MUSIC_FOLDER);
	private final String[] names = { "XferOne", "XferTwo", "XferThree" };

	@After
	public void clean() {
		for (File f : music.listFiles((d, n) -> n.startsWith("Xfer"))) {
			f.delete();
		}
	}

	@Test
	public void everyItemOfTheFolderAndOfAPlaylistIsDownloaded() throws Exception {
		music.mkdirs();
		clean();
		AppHarness h = new AppHarness(tmp.getRoot());
		File album = new File(h.server("Shelf"), "Music/XferAlbum");
		byte[][] data = { XferSteps.write(new File(album, "XferOne.mp3"), 9000),
				XferSteps.write(new File(album, "XferTwo.mp3"), 17000),
				XferSteps.write(new File(album, "Deep/XferThree.mp3"), 25000) };
		File four = new File(album, "../Singles/XferFour.mp3"), five = new File(album, "../Singles/XferFive.mp3");
		byte[] fourData = XferSteps.write(four, 6000);
		XferSteps.write(five, 7000);
		Files.write(new File(album, "../XferMix.m3u").toPath(), ("#EXTM3U\nSingles/XferFour.mp3\n" + five.getCanonicalPath()).getBytes("UTF-8"));
		h.renderer("Box");
		h.firstRun("Shelf", "Box");

		XferSteps.open(h, "Music");
		XferSteps.contextMenu(h, 0, "XferAlbum", R.string.downloadallfolder);
		h.idleUntil("three downloads", () -> music.list((d, n) -> n.startsWith("Xfer") && n.endsWith(".mp3")).length == 3);
		for (int i = 0; i < names.length; i++) {
			assertArrayEquals(data[i], XferSteps.read(new File(music, names[i] + ".mp3")));
		}

		XferSteps.contextMenu(h, 0, "XferMix", R.string.downloadallfolder);
		String m3u = new File(music, "XferFour.mp3").getPath() + "\n" + new File(music, "XferFive.mp3").getPath() + "\n";
		File list = new File(music, "XferMix.m3u");
		h.idleUntil("the playlist's downloads", () -> list.length() == m3u.length());
		// Each item is queued from its own thread, so the lines come in the order the downloads ran.
		assertEquals(new HashSet<>(Arrays.asList(m3u.split("\n"))), new HashSet<>(Arrays.asList(new String(XferSteps.read(list), "UTF-8").split("\n"))));
		assertArrayEquals(fourData, XferSteps.read(new File(music, "XferFour.mp3")));
	}
}
