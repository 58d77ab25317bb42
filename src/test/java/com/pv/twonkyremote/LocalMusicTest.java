/*
 * Serves two real WAVs and one file that is not a WAV from Den, queues the Music folder to the
 * phone's own player, and follows the local VideoLdmr through play, pause, resume, Next and the
 * failing last track. Play states are read from that renderer, and positions show that a pause
 * holds still and a resume carries on.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.nmcutil.VideoLdmr;

import hoststub.MediaInfoFromFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tmsstub.MediaServer;

/** Music on the phone: a track plays through the phone's own player; pause, resume, next; a track that can't play ends it with an error. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queuedTracksPlayOnThePhonePauseResumeSkipAndStopAtTheEnd() throws Exception {
		MediaInfoFromFile.install();
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den");
		PlaySteps.wav(new File(den, "Music/a.wav"), 60);
		// b is the short track, so during the 2500 ms idle below it runs out and play moves on to
		// c.
		PlaySteps.wav(new File(den, "Music/b.wav"), 2);
		XferSteps.write(new File(den, "Music/c.wav"), 100); // no WAV: the player can't play it
		final HomeScreen home = h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		PlaySteps.moment(h, 1100);
		PlaySteps.queueAll(h, "Music");
		final VideoLdmr phone = TwonkyRemoteApplication.getInstance().getLocalVideoRenderer();
		h.idleUntil("a shown playing", () -> phone.getPlayState() == 1
				&& AppHarness.texts(home.findViewById(R.id.content_titles)).contains("a"));
		// The first playinfo entry must end with the server's id for a.wav, which ties playback to
		// that file rather than only to its title.
		assertTrue(phone.getPlayinfo()[0].endsWith(MediaServer.idOf(new File(den, "Music/a.wav")) + ".wav"));

		h.click(R.id.content_titles);
		final LocalMusic player = h.waitFor(LocalMusic.class);
		h.idleFor(1500);
		h.click(R.id.btnPause);
		h.idleUntil("a paused", () -> phone.getPlayState() == 3 && player.findViewById(R.id.btnPlay).isShown());
		// Read after the pause; the same position 1500 ms later shows that playback has stopped,
		// not just that the button changed.
		long at = phone.getPositionMs();
		h.idleFor(1500);
		assertEquals(at, phone.getPositionMs());
		h.click(R.id.btnPlay);
		h.idleUntil("a resumed", () -> phone.getPlayState() == 1 && player.findViewById(R.id.btnPause).isShown());
		// at > 0 shows that a had played before the pause, and the later position not being below
		// it shows that it carried on rather than restarting.
		assertTrue(phone.getPositionMs() >= at && at > 0);

		h.click(R.id.btnNext);
		h.idleUntil("b playing", () -> phone.getPlayState() == 1 && phone.getPlayinfo()[0].endsWith(MediaServer.idOf(new File(den, "Music/b.wav")) + ".wav"));
		h.idleUntil("b shown", () -> AppHarness.texts(player.findViewById(R.id.contenttitle)).contains("b"));
		h.idleFor(2500);
		// c, the last, fails as it starts: the error is told and the player closes
		h.idleUntil("c's error", () -> AppHarness.app().getString(R.string.err_play_failed).equals(ShadowToast.getTextOfLatestToast()));
		// State 0 together with the finishing LocalMusic means that playback ended and the player
		// closed after c's error.
		h.idleUntil("the player closed", () -> phone.getPlayState() == 0 && player.isFinishing());
	}
}
