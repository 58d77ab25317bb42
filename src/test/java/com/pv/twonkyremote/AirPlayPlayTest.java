package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.nmcutil.AppleLdmr;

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

/** J31: a track played on a speaker streams to it through PVPlayer; pause, volume, stop; another renderer takes over. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayPlayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trackStreamsToTheSpeakerThroughPVPlayerUntilAnotherRendererPlays() throws Exception {
		Speaker speaker = new Speaker();
		AppHarness h = new AppHarness(tmp.getRoot());
		File track = Speaker.wav(new File(h.server("Den"), "Music/tone.wav"), 3);
		h.launch();
		h.waitFor(FirstTimeScreen.class);
		speaker.announce(Speaker.AIRTUNES, "Kitchen", "AA:BB:CC:DD:EE:FF", "AirPort10,115");
		final Map<String, AppleLdmr> speakers = ReflectionHelpers.getField(
				TwonkyRemoteApplication.getInstance().getmMdnsManager(), "mBonjourNameToLdmr");
		h.idleUntil("the speaker", () -> !speakers.isEmpty());
		final AppleLdmr renderer = speakers.values().iterator().next();

		renderer.setPlayinfo(track.toURI().toString(), Speaker.DIDL);
		assertEquals(0, renderer.play());
		final ShadowPVPlayer player = Shadow.extract(ReflectionHelpers.getField(renderer, "mPlayer"));
		assertEquals(track.toURI().toString(), player.getDataSource());
		assertEquals("STARTED", player.getState());
		assertEquals("127.0.0.1", player.getClients()[0].host);
		assertEquals(speaker.socket.getLocalPort(), player.getClients()[0].port);
		h.idleUntil("the stream", () -> speaker.bytesReceived > 0 && renderer.getDurationMs() == 3000);

		assertEquals(0, renderer.setPause(true));
		assertEquals("PAUSED", player.getState());
		assertEquals(0, renderer.setVolumePercent(30));
		assertEquals(30, player.getClients()[0].volume);
		assertEquals(0, renderer.stop());
		assertEquals("STOPPED", player.getState());

		assertEquals(0, renderer.play());
		TwonkyRemoteApplication.getInstance().getmMdnsManager().disableOtherRenderers("another");
		assertEquals("IDLE", player.getState());
		assertEquals(0, player.getClients().length);
		speaker.close();
	}
}
