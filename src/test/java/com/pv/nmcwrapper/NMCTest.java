/*
 * Tests NMC's device discovery and browsing against a network built as folders under a temporary
 * directory, whose path goes into the pv.network system property before each test. Folders under
 * servers/ and renderers/ show up as rows of NMC's server and renderer cursors. Files under a
 * server are browsed with NMCBrowseCursor or walked with NMCServerContext. Results arrive
 * asynchronously, so every check goes through await, which idles the main looper between polls.
 * names and cell read rows, and wav and png write just enough bytes for the metadata checks.
 */
package com.pv.nmcwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.nmcwrapper.cursor.NMCBrowseCursor;

import hoststub.MediaInfoFromFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home network as the app's wrapper classes see it: devices found, lost, browsed. */
@RunWith(RobolectricTestRunner.class)
public class NMCTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File net;

	/**
	 * Set before each test so that NMC reads its devices from this test's own folder.
	 */
	@Before
	public void network() {
		net = tmp.getRoot();
		System.setProperty("pv.network", net.getPath());
	}

	@Test
	public void discoversServersAndRenderersAndSeesThemComeAndGo() throws Exception {
		for (String d : new String[] {"servers/Attic", "servers/Basement", "renderers/Den", "renderers/Kitchen"}) {
			new File(net, d).mkdirs();
		}
		BasicMetadataCursor servers = NMC.getInstance().getServerCursor();
		BasicMetadataCursor renderers = NMC.getInstance().getRendererCursor();
		await(() -> names(servers).equals("[Attic, Basement]") && names(renderers).equals("[Den, Kitchen]"));

		// The change comes after the cursors exist, so the same cursor objects must pick up one
		// server added and one renderer lost.
		new File(net, "servers/Cellar").mkdirs();
		// delete succeeds here because Kitchen is an empty folder.
		new File(net, "renderers/Kitchen").delete();
		await(() -> names(servers).equals("[Attic, Basement, Cellar]") && names(renderers).equals("[Den]"));
	}

	@Test
	public void browsesIntoAFolderAndBackWithMetadataComputedFromTheFiles() throws Exception {
		File server = new File(net, "servers/Attic");
		new File(server, "Music").mkdirs();
		// 8000 data bytes at 8000 bytes/s is one second, shown as 0:00:01, and the file's 44
		// header bytes plus 8000 give the expected size of 8044.
		write(new File(server, "Music/song.wav"), wav(8000));
		write(new File(server, "sky.png"), png(640, 480));
		BasicMetadataCursor servers = NMC.getInstance().getServerCursor();
		await(() -> names(servers).contains("Attic"));

		// Each requested column, including the Resource@ attributes, becomes readable by name
		// through getString on the cursor.
		NMCBrowseCursor browse = new NMCBrowseCursor(new String[] {"Title", "nmc:bookmark", "nmc:isDirectory",
				"Resource@Size", "Resource@ProtocolInfo", "Resource@Duration", "Resource@Resolution"});
		// Browsing starts from the bookmark of the server row whose friendlyName is Attic.
		browse.init(cell(servers, servers.indexOf("friendlyName", "Attic"), "nmc:bookmark"));
		// Level 1 is the server's top folder, listing Music at row 0 and the image at row 1;
		// waiting for row 1's title waits for the whole listing.
		await(() -> browse.getLevel() == 1 && cell(browse, 1, "Title") != null);
		assertEquals("Music", cell(browse, 0, "Title"));
		assertEquals("true", cell(browse, 0, "nmc:isDirectory"));
		assertEquals("640x480", cell(browse, 1, "Resource@Resolution"));

		// goToDirectory enters the row the cursor is on, so the position is set first; the level
		// then rises to 2.
		browse.moveToPosition(0);
		browse.goToDirectory();
		await(() -> browse.getLevel() == 2 && cell(browse, 0, "Title") != null);
		assertEquals(1, browse.getCount());
		assertEquals("song", cell(browse, 0, "Title"));
		assertEquals("8044", cell(browse, 0, "Resource@Size"));
		assertEquals("http-get:*:audio/wav:*", cell(browse, 0, "Resource@ProtocolInfo"));
		assertEquals("0:00:01", cell(browse, 0, "Resource@Duration"));

		// Back at level 1, the listing must again hold both entries, with Music first.
		browse.goToParent();
		await(() -> browse.getLevel() == 1 && "Music".equals(cell(browse, 0, "Title")));
		assertEquals(2, browse.getCount());
	}

	/** getCurrentItemMetadata() hands the server's DIDL item to MetadataParser. */
	@Test
	public void parsesAnItemsDidlIntoItsMetadata() throws Exception {
		// The & in the name checks that the title comes back intact through DIDL, where XML
		// requires & to be escaped.
		File song = new File(net, "servers/Attic/Band/Album/Tom & Jerry.wav");
		song.getParentFile().mkdirs();
		write(song, wav(16000));
		NMC.getInstance();
		NMCServerContext context = new NMCServerContext();
		// Steps through the top-level entries, with no upper bound on i, until the current one is
		// Attic.
		for (int i = 0; !"Attic".equals(context.getCurrentItemName()); i++) {
			context.goToIndex(i);
		}
		// Three steps down (into Attic, then Band, then Album) leave the song as the current item;
		// the test expects the folder names as its Artist and Album.
		context.goToDirectory();
		context.goToDirectory();
		context.goToDirectory();
		HashMap<String, String> item = context.getCurrentItemMetadata();
		assertEquals("Tom & Jerry", item.get("Title"));
		assertEquals("Audio", item.get("ObjectType"));
		assertEquals("Band", item.get("Artist"));
		assertEquals("Album", item.get("Album"));
		// 16000 bytes at 8000 bytes/s is 0:00:02, and 44 + 16000 gives 16044 bytes.
		assertEquals("16044", item.get("Resource@Size"));
		assertEquals("0:00:02", item.get("Resource@Duration"));
		// The resource URI must lead back to the file's exact bytes.
		assertArrayEquals(Files.readAllBytes(song.toPath()), MediaInfoFromFile.read(item.get("Resource@URI")));
		// The single-key getter must agree with the full map.
		assertEquals(context.getCurrentItemMetadata("Object@id"), item.get("Object@id"));
	}

	/** The devices of the network folder: the phone's own server may be running too. */
	private static String names(BasicMetadataCursor c) {
		// A TreeSet sorts the names, so the result reads like [Attic, Basement] whatever order the
		// cursor rows come in.
		TreeSet<String> names = new TreeSet<String>();
		for (int i = 0; i < c.getCount(); i++) {
			if ("false".equals(cell(c, i, "isLocalDevice"))) {
				names.add(cell(c, i, "friendlyName"));
			}
		}
		return names.toString();
	}

	private static String cell(BasicMetadataCursor c, int row, String column) {
		// Returns null for a row that does not exist, so a listing that has not arrived yet reads
		// as missing rather than throwing.
		return c.moveToPosition(row) ? c.getString(column) : null;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks first; on each miss it fails after 10 s, otherwise it idles the main looper and
		// sleeps 20 ms.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void write(File f, byte[] bytes) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
	}

	/** A RIFF WAVE of 8000 bytes/s (8 kHz, mono, 8 bit) holding dataBytes of silence. */
	private static byte[] wav(int dataBytes) {
		ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is 36 + dataBytes, the file length minus the 8 bytes of the RIFF tag and
		// the size field; the fmt fields are PCM 1, 1 channel, 8000 Hz, 8000 bytes/s, block 1, 8
		// bits.
		b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(dataBytes);
		return b.array();
	}

	/** The start of a PNG: its signature and IHDR with the size. */
	private static byte[] png(int w, int h) {
		ByteBuffer b = ByteBuffer.allocate(33);
		// In ByteBuffer's default big-endian order, as PNG uses: an 8-byte signature, then IHDR's
		// length 13, its type, width and height; 33 bytes covers the whole IHDR chunk with its
		// CRC.
		b.put(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}).putInt(13).put("IHDR".getBytes()).putInt(w).putInt(h);
		return Arrays.copyOf(b.array(), 33);
	}
}
