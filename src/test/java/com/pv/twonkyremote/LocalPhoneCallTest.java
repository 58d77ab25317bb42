/*
 * Plays a WAV from Den on the phone's own player, then drives the telephony shadow through
 * ringing, off-hook and idle. At each step it checks the local renderer's play state, and its
 * position while paused and after resuming.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pv.nmcutil.VideoLdmr;

import hoststub.MediaInfoFromFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A phone call pauses the music playing on the phone, and it resumes when the call ends. */
@RunWith(RobolectricTestRunner.class)
public class LocalPhoneCallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callPausesLocalMusicAndItResumesAfterTheCall() throws Exception {
		MediaInfoFromFile.install();
		AppHarness h = new AppHarness(tmp.getRoot());
		PlaySteps.wav(new File(h.server("Den"), "Music/a.wav"), 60);
		h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		PlaySteps.moment(h, 1100);
		h.tapRow(R.id.library_list, "Music");
		h.tapRow(R.id.library_list, "a");
		final VideoLdmr phone = TwonkyRemoteApplication.getInstance().getLocalVideoRenderer();
		h.idleUntil("a playing", () -> phone.getPlayState() == 1);
		h.idleFor(1500);

		ShadowTelephonyManager tel = shadowOf((TelephonyManager) AppHarness.app().getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing alone must leave playback running; only going off-hook pauses it, as the
		// assertions that follow show.
		tel.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		// One step lets the app see the ringing state before the play state is checked.
		h.step();
		assertEquals(1, phone.getPlayState());
		tel.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
		h.idleUntil("paused for the call", () -> phone.getPlayState() == 3);
		// Taken once paused; the same value 2000 ms later shows that playback stays still during
		// the call.
		long at = phone.getPositionMs();
		h.idleFor(2000);
		assertEquals(at, phone.getPositionMs());

		// No number is passed, since there is no call once the state is idle.
		tel.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		h.idleUntil("resumed after the call", () -> phone.getPlayState() == 1);
		// at > 0 shows that a had played before the call, and the position not being below it
		// shows a resume rather than a restart.
		assertTrue(phone.getPositionMs() >= at && at > 0);
	}
}
