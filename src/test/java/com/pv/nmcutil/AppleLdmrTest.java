/*
 * Drives an AppleLdmr renderer against a loopback ServerSocket that it streams to, and checks its
 * play state and its DmrPropStatus property. speaker() builds and initialises the renderer, then
 * registers the socket's port as its client. Each test sets a track with setPlayinfo and calls
 * play. It then polls with until, which idles the Robolectric main looper between checks so that
 * callbacks posted there can run.
 */
package com.pv.nmcutil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import com.pv.twonkyremote.Speaker;

import pvplayerstub.ShadowPVPlayer;

/** The speaker renderer's end of track and its failures: the queue sees STOPPED, or ERROR_OCCURRED. */
@RunWith(RobolectricTestRunner.class)
public class AppleLdmrTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppleLdmr speaker(ServerSocket s) {
		AppleLdmr r = new AppleLdmr(RuntimeEnvironment.getApplication(), "AirPort10,115", "Kitchen", null, 0);
		r.init(null);
		r.addClient("127.0.0.1", s.getLocalPort(), 0, true);
		return r;
	}

	@Test
	public void trackEndStopsTheRendererAtItsDuration() throws Exception {
		ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final AppleLdmr r = speaker(s);
		// The test expects the track made by Speaker.wav(..., 1) to report a duration of 1000 ms.
		r.setPlayinfo(Speaker.wav(tmp.newFile("a.wav"), 1).getPath(), Speaker.DIDL);
		assertEquals(0, r.play());
		// Both the duration and an advancing position must appear before state 1 is checked; once
		// the track has run out, the state falls to 0 with the status still OK.
		until(() -> r.getDurationMs() == 1000 && r.getPositionMs() > 0);
		assertEquals(1, r.getPlayState());
		until(() -> r.getPlayState() == 0);
		assertEquals("OK", r.getProperty("DmrPropStatus", 0));
		r.onDestroy();
		s.close();
	}

	@Test
	public void lostSpeakerOrUnreadableTrackStopsWithAnErrorAndTheNextPlayReconnects() throws Exception {
		ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final AppleLdmr r = speaker(s);
		File track = Speaker.wav(tmp.newFile("a.wav"), 5);
		r.setPlayinfo(track.getPath(), Speaker.DIDL);
		assertEquals(0, r.play());
		// Accepting the first connection and closing it cuts the stream; the renderer must then
		// report ERROR_OCCURRED and state 0.
		Socket first = s.accept();
		first.close();
		until(() -> "ERROR_OCCURRED".equals(r.getProperty("DmrPropStatus", 0)));
		assertEquals(0, r.getPlayState());

		// A second play on the same renderer opens a new connection and resets the status to OK,
		// and the player must still hold exactly one client.
		assertEquals(0, r.play());
		Socket second = s.accept();
		assertEquals("OK", r.getProperty("DmrPropStatus", 0));
		ShadowPVPlayer player = Shadow.extract(r.mPlayer);
		assertEquals(1, player.getClients().length);

		// For a path that does not exist, play returns 2 at once, with no polling, and sets the
		// status to ERROR_OCCURRED.
		r.setPlayinfo(new File(tmp.getRoot(), "missing.wav").getPath(), Speaker.DIDL);
		assertEquals(2, r.play());
		assertEquals(0, r.getPlayState());
		assertEquals("ERROR_OCCURRED", r.getProperty("DmrPropStatus", 0));
		r.onDestroy();
		second.close();
		s.close();
	}

	/**
	 * Polls every 20 ms for up to 10 s and idles the main looper on each miss so posted callbacks
	 * run; it fails with "timed out" once the deadline passes.
	 */
	private static void until(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
	}
}
