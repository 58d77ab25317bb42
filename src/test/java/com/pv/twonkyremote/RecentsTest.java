package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Recently played: a played item shows in the home screen's carousel, and a tap on it plays it again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RecentsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void playedItemAppearsInTheCarouselAndPlaysFromIt() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den");
		PlaySteps.wav(new File(den, "Music/one.wav"), 30);
		PlaySteps.wav(new File(den, "Music/two.wav"), 30);
		h.renderer("Kitchen");
		HomeScreen home = h.firstRun("Den", "Kitchen");
		RecentsCarousel recents = (RecentsCarousel) home.findViewById(R.id.recents_carousel);
		assertEquals(View.GONE, recents.getVisibility());
		XferSteps.open(h, "Music");
		PlaySteps.Probe kitchen = new PlaySteps.Probe(HomeScreen.GetQueue(HomeScreen.MUSIC_TAB).GetRendererBookmark());
		for (String title : new String[] {"one", "two"}) {
			Thread.sleep(1100); // taps within a second of the last are ignored
			XferSteps.open(h, title);
			h.idleUntil(title + " playing", () -> kitchen.state() == 1 && kitchen.playing().equals(title));
		}
		h.back();
		h.idleUntil("two recents", () -> recents.getCount() == 2 && recents.getVisibility() == View.VISIBLE);

		Thread.sleep(1100); // taps within a second of the last are ignored
		recents.performItemClick(recents.getChildAt(1), 1, recents.getItemIdAtPosition(1));
		h.idleUntil("one playing again", () -> kitchen.state() == 1 && kitchen.playing().equals("one"));
	}
}
