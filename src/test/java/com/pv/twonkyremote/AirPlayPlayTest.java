/*
 * Plays a track from a folder server on a speaker announced over mDNS, and follows that speaker's
 * ShadowPVPlayer through start, pause, volume up, stop, play and the handover to another renderer.
 * The player is reached through the mDNS manager's mBonjourNameToLdmr map. The Speaker listens for
 * the stream and counts the bytes it receives. Each step is a UI action through AppHarness, after
 * which idleUntil waits for the player state that action should cause.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import pvplayerstub.ShadowPVPlayer;
import tmsstub.MediaServer;

/** J31: a track played on a speaker streams to it through PVPlayer; pause, volume, stop; another renderer takes over. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayPlayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trackStreamsToTheSpeakerThroughPVPlayerUntilAnotherRendererPlays() throws Exception {
		final Speaker speaker = new Speaker();
		AppHarness h = new AppHarness(tmp.getRoot());
		// The duration check below ties the player to this file: its length minus the 44 header
		// bytes equals durationMs × 8, that is, 8 bytes per millisecond.
		File track = Speaker.wav(new File(h.server("Den"), "Music/Tone.wav"), 60);
		h.renderer("Hall");
		speaker.announce(Speaker.AIRTUNES, "Kitchen", "AA:BB:CC:DD:EE:FF", "AirPort10,115");
		h.firstRun("Den", "Kitchen");
		Map<String, Object> speakers = ReflectionHelpers.getField(
				TwonkyRemoteApplication.getInstance().getmMdnsManager(), "mBonjourNameToLdmr");
		// The map key joins the announced address, without its colons, to the name:
		// AA:BB:CC:DD:EE:FF and Kitchen give AABBCCDDEEFF@Kitchen.
		final ShadowPVPlayer player = Shadow.extract(ReflectionHelpers.getField(speakers.get("AABBCCDDEEFF@Kitchen"), "mPlayer"));

		// The home screen ignores plays within a second of its start.
		PlaySteps.moment(h, 1100);
		h.tapRow(R.id.library_list, "Music");
		h.tapRow(R.id.library_list, "Tone");
		// Waits until the player has started, bytes have reached the speaker's socket and the
		// front screen titles the track.
		h.idleUntil("the stream", () -> player.getState().equals("STARTED") && speaker.bytesReceived > 0
				&& PlaySteps.text(h.front(), R.id.contenttitle).equals("Tone"));
		// The player's data source must end in the server's id for the track plus .wav.
		assertTrue(player.getDataSource(), player.getDataSource().endsWith(MediaServer.idOf(track) + ".wav"));
		assertEquals(track.length() - 44, player.getDurationMs() * 8);
		assertEquals("127.0.0.1", player.getClients()[0].host);
		assertEquals(speaker.socket.getLocalPort(), player.getClients()[0].port);

		h.click(R.id.content_titles);
		final RemoteMusic remote = h.waitFor(RemoteMusic.class);
		h.click(R.id.btnPause);
		h.idleUntil("paused", () -> player.getState().equals("PAUSED"));
		// Volume up is sent to the music screen as a key event, and the speaker client's volume
		// must then reach 55.
		remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		h.idleUntil("louder", () -> player.getClients()[0].volume == 55);
		// what the active sessions' Stop does for this queue (the music player has no stop button)
		((RendererQueue) ReflectionHelpers.getField(remote, "mRendererQueue")).Stop();
		h.idleUntil("stopped", () -> player.getState().equals("STOPPED"));

		h.click(R.id.btnPlay);
		h.idleUntil("playing again", () -> player.getState().equals("STARTED"));
		// Picking Hall through the device button must make the speaker's player go IDLE and drop
		// its client, while the new music screen names Hall.
		h.click(R.id.btnDevice);
		h.waitFor(SelectRenderer.class);
		h.tapRow(R.id.deviceList, "Hall");
		h.click(R.id.btnNext);
		final RemoteMusic onHall = h.waitFor(RemoteMusic.class);
		h.idleUntil("the speaker let go", () -> player.getState().equals("IDLE") && player.getClients().length == 0
				&& AppHarness.texts(onHall.getWindow().getDecorView()).contains("Hall"));
		speaker.close();
	}
}
