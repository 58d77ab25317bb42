/*
 * Drives the app under Robolectric through AppHarness and PlaySteps. It serves one 90-second MP4
 * from Den and sets up two renderers, Kitchen and Hall, then picks Hall in the video tab. From
 * then on every check reads two sides: the Hall probe that PlaySteps.choose returns, and the
 * screens in front.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video tab's renderer chosen from the mini player; a tapped video plays there; the video
 * player shows title, time and art; pause and seek reach that renderer and the screen follows.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteVideoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void videoPlaysOnTheVideoRendererAndThePlayerControlsIt() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		// The 90 seconds written here are what the duration field must later show as 1:30.
		PlaySteps.mp4(new File(h.server("Den"), "Videos/Trip.mp4"), 90);
		h.renderer("Kitchen");
		h.renderer("Hall");
		PlaySteps.home(h);

		final PlaySteps.Probe hall = PlaySteps.choose(h, R.id.video_tab, "Hall", 2);
		assertEquals("Hall", GlobalDeviceManager.GetDefaultRendererName(2));
		h.tapRow(R.id.library_list, "Videos");
		h.tapRow(R.id.library_list, "Trip");
		h.idleUntil("Trip playing", () -> hall.state() == 1 && PlaySteps.text(h.front(), R.id.contenttitle).equals("Trip"));
		h.click(R.id.content_titles);
		final RemoteVideo player = h.waitFor(RemoteVideo.class);
		h.idleUntil("the title and time", () -> PlaySteps.text(player, R.id.contenttitle).equals("Trip")
				&& PlaySteps.text(player, R.id.duration).equals("1:30"));
		h.show();
		assertTrue(((ViewGroup) player.findViewById(R.id.artholder)).getChildCount() > 0);

		h.click(R.id.btnPause);
		h.idleUntil("paused", () -> hall.state() == 3 && player.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
		// The slider is moved to 73, and the wait below expects Hall to land at 45 of Trip's 90
		// seconds, shown as 0:45.
		PlaySteps.slide(PlaySteps.slider(player, R.id.timelinelayout), 73);
		h.idleUntil("the middle of Trip", () -> hall.positionSecs() == 45 && PlaySteps.text(player, R.id.currentposition).equals("0:45"));
	}
}
