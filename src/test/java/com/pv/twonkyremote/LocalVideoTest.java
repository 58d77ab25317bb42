/*
 * Drives the app from first run into the phone's own video player and checks the player against
 * the local video renderer the application holds. Three short MP4 headers give the renderer known
 * lengths. The window's surface is never made by the test runner, so the surface helper calls each
 * registered SurfaceHolder callback by hand, once after the player opens and again when it comes
 * back from Help. A tap is a down and an up dispatched straight to the surface. Plays links the
 * renderer's state to one particular file.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.pv.nmcutil.VideoLdmr;

import hoststub.MediaInfoFromFile;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import tmsstub.MediaServer;

/** Video on the phone: LocalVideo plays on its surface; a tap shows the panels, another hides them; a video left for another screen plays again on return. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void videoPlaysOnTheSurfaceAndATapTogglesThePanels() throws Exception {
		MediaInfoFromFile.install();
		AppHarness h = new AppHarness(tmp.getRoot());
		File boat = new File(h.server("Den"), "Video/Boat.mp4");
		// The header states 30 s at a timescale of 1000, which is where the 30000 ms checked below
		// comes from.
		PlaySteps.mp4(boat, 30);
		File canal = new File(h.server("Den"), "Video/Canal.mp4");
		PlaySteps.mp4(canal, 20);
		PlaySteps.mp4(new File(h.server("Den"), "Video/Dock.mp4"), 20);
		h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		// Waits just over a second, because the home screen ignores plays made within a second of
		// its start.
		PlaySteps.moment(h, 1100);
		h.click(R.id.video_tab);
		h.tapRow(R.id.library_list, "Video");
		h.tapRow(R.id.library_list, "Boat");
		LocalVideo player = h.waitFor(LocalVideo.class);
		PlaybackSurfaceView surface = (PlaybackSurfaceView) player.findViewById(R.id.surface);
		surface(player, true); // the window made the surface
		final VideoLdmr phone = TwonkyRemoteApplication.getInstance().getLocalVideoRenderer();
		// Polls until the renderer reports state 1 on Boat's own URL, not merely that something is
		// playing.
		h.idleUntil("Boat playing", () -> plays(phone, boat));
		assertEquals(30000, phone.getDurationMs());
		h.show();

		View top = player.findViewById(R.id.top_panel), bottom = player.findViewById(R.id.bottom_panel);
		// The panels start hidden; only a tap on the surface shows them.
		assertEquals(View.GONE, top.getVisibility());
		// Step lets the queued touch handling run before the visibilities are read.
		tap(surface);
		h.step();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		h.show();
		tap(surface);
		h.step();
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		// Two taps only toggled the panels: playback stayed in state 1 throughout.
		assertEquals(1, phone.getPlayState());

		// the folder queued: the second video, left for help and shown again, plays again
		h.back();
		// Queue All queues the folder's three videos, so next can move from Boat to Canal.
		h.tapRow(R.id.library_list, "Queue All");
		h.idleUntil("three queued", () -> HomeScreen.GetCurrentQueue().GetCount() == 3);
		h.click(R.id.content_titles);
		final LocalVideo again = h.waitFor(LocalVideo.class);
		surface(again, true);
		h.click(R.id.btnNext);
		h.idleUntil("Canal playing", () -> plays(phone, canal) && PlaySteps.text(again, R.id.contenttitle).equals("Canal")
				&& again.findViewById(R.id.btnPause).getVisibility() == View.VISIBLE);
		// Opening Help puts another screen in front of the player, and the surface is then
		// released as the window would.
		h.menu(R.id.help);
		h.waitFor(Help.class);
		surface(again, false); // the window let the surface go
		h.back();
		h.waitFor(LocalVideo.class);
		surface(again, true);
		// After the surface is created again, the same player instance must resume Canal on the
		// renderer.
		h.idleUntil("Canal playing again", () -> plays(phone, canal));
	}

	private static boolean plays(VideoLdmr phone, File video) {
		// Index 0 of the play info is matched on its ending, the server's id for the file plus
		// ".mp4", so a different queued video fails the check.
		return phone.getPlayState() == 1 && phone.getPlayinfo()[0].endsWith(MediaServer.idOf(video) + ".mp4");
	}

	private static void surface(LocalVideo player, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((PlaybackSurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that registers or removes itself while being called
		// cannot disturb the holder's own list.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) {
				cb.surfaceCreated(holder);
			} else {
				cb.surfaceDestroyed(holder);
			}
		}
	}

	/**
	 * Down and up share the down time t and are 50 ms apart at (10, 10), which forms a short tap
	 * rather than a press.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
