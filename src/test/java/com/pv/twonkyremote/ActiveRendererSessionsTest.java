package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Active players (from the home screen's menu): music on one renderer and a video on another are
 * both listed with what they play; one is paused from its row; Stop all stops both; a play from a
 * row's queue list leaves that queue as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveRendererSessionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bothRenderersListedOnePausedAllStopped() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den");
		PlaySteps.wav(new File(den, "Music/One.wav"), 200);
		PlaySteps.mp4(new File(den, "Videos/Trip.mp4"), 200);
		h.renderer("Kitchen");
		h.renderer("Hall");
		PlaySteps.home(h);
		final PlaySteps.Probe hall = PlaySteps.choose(h, R.id.video_tab, "Hall", 2);
		final PlaySteps.Probe kitchen = new PlaySteps.Probe(GlobalDeviceManager.GetDefaultRenderer(1));
		h.tapRow(R.id.library_list, "Videos");
		h.tapRow(R.id.library_list, "Trip");
		h.idleUntil("Trip playing", () -> hall.state() == 1);
		PlaySteps.moment(h, 1000);
		h.back();
		h.click(R.id.music_tab);
		h.tapRow(R.id.library_list, "Music");
		h.tapRow(R.id.library_list, "One");
		h.idleUntil("One playing", () -> kitchen.state() == 1);

		h.menu(R.id.viewActivePlayers);
		h.waitFor(ActiveRendererSessions.class);
		final View kitchenRow = XferSteps.row(h, R.id.activeList, "Kitchen");
		View hallRow = XferSteps.row(h, R.id.activeList, "Hall");
		h.show();
		assertEquals("One", PlaySteps.text(h.front(), R.id.rendererSessionText1, kitchenRow));
		assertEquals("Trip", PlaySteps.text(h.front(), R.id.rendererSessionText1, hallRow));

		kitchenRow.findViewById(R.id.rendererSessionBtnPause).performClick();
		h.idleUntil("Kitchen paused", () -> kitchen.state() == 3
				&& kitchenRow.findViewById(R.id.rendererSessionBtnPlay).getVisibility() == View.VISIBLE);
		assertEquals(1, hall.state());
		h.click(R.id.activeRendererSessionsStopButton);
		h.idleUntil("both stopped", () -> kitchen.state() == 0 && hall.state() == 0);
		// played again from the row's queue list: the renderer's queue stays as it is
		kitchenRow.findViewById(R.id.rendererSessionBtnQueue).performClick();
		h.waitFor(RendererQueueList.class);
		h.tapRow(android.R.id.list, "One");
		h.idleUntil("One playing again", () -> kitchen.state() == 1);
		assertEquals(1, kitchen.queue().size());
	}
}
