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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import tmsstub.MediaServer;

/** Video on the phone: LocalVideo plays on its surface; a tap shows the panels, another hides them. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void videoPlaysOnTheSurfaceAndATapTogglesThePanels() throws Exception {
		MediaInfoFromFile.install();
		AppHarness h = new AppHarness(tmp.getRoot());
		File boat = new File(h.server("Den"), "Video/Boat.mp4");
		PlaySteps.mp4(boat, 30);
		h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		PlaySteps.moment(h, 1100);
		h.click(R.id.video_tab);
		h.tapRow(R.id.library_list, "Video");
		h.tapRow(R.id.library_list, "Boat");
		LocalVideo player = h.waitFor(LocalVideo.class);
		PlaybackSurfaceView surface = (PlaybackSurfaceView) player.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder); // the window made the surface
		}
		final VideoLdmr phone = TwonkyRemoteApplication.getInstance().getLocalVideoRenderer();
		h.idleUntil("Boat playing", () -> phone.getPlayState() == 1 && phone.getPlayinfo()[0].endsWith(MediaServer.idOf(boat) + ".mp4"));
		assertEquals(30000, phone.getDurationMs());
		h.show();

		View top = player.findViewById(R.id.top_panel), bottom = player.findViewById(R.id.bottom_panel);
		assertEquals(View.GONE, top.getVisibility());
		tap(surface);
		h.step();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		h.show();
		tap(surface);
		h.step();
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(1, phone.getPlayState());
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
