/*
 * Checks the content-URI beam path from end to end under Robolectric. A 70000-byte file is shared
 * through the other-app helper as a content URI and sent with the beam-content action to the
 * generic beam intent filter. The photo queue's first entry is then fetched over HTTP. The queued
 * bookmark must equal the webserver's current URL and match the loopback pattern, and the response
 * must carry status 200, the image/png type and the original bytes.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.pv.beam.GenericBeamIntentFilter;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Content beamed as a content URI reaches the renderer as the app's webserver URL, which serves
 * the content byte for byte with its MIME type.
 */
@RunWith(RobolectricTestRunner.class)
public class BeamContentUriTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs even when the test fails, so a later test does not find the webserver still running;
	 * the null check covers a run that stopped while no webserver was set.
	 */
	@After
	public void stop() {
		if (TwonkyRemoteApplication.getInstance().getWebserver() != null) {
			TwonkyRemoteApplication.getInstance().getWebserver().destroy();
		}
	}

	@Test
	public void contentUriIsQueuedAsTheWebserversUrlThatServesIt() throws Exception {
		// The written bytes are kept to compare against what the webserver serves.
		byte[] data = XferSteps.write(tmp.newFile("XferPic.png"), 70000);
		AppHarness h = new AppHarness(tmp.newFolder("net"));
		h.server("Shelf", "Pictures/a.jpg");
		h.renderer("Box");
		h.firstRun("Shelf", "Box");
		h.leave();

		h.start(new Intent("com.pv.twrem.action.ACTION_BEAM_CONTENT")
				.setDataAndType(XferSteps.OtherApp.share(new File(tmp.getRoot(), "XferPic.png"), "image/png"), "image/png")
				.setComponent(new ComponentName(AppHarness.app(), GenericBeamIntentFilter.class)));
		h.waitFor(RemotePhoto.class);
		h.show();
		RendererQueue q = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.PHOTOS);
		String url = q.GetQueueList().get(0).getBookMark();
		assertEquals(TwonkyRemoteApplication.getInstance().getWebserver().getHttpUrl(), url);
		// Fixes host and port and requires a 32-character lowercase hex segment before the file
		// name, so a different naming scheme fails here.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:7000/[0-9a-f]{32}/Beamed_Image\\.png"));

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		InputStream in = c.getInputStream();
		assertArrayEquals(data, in.readAllBytes());
		in.close();
	}
}
