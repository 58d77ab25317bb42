/*
 * Queues three photos from Den to Kitchen as a slideshow, then uses the photo player's time button
 * to set the delay on the renderer. A Probe on the photo renderer, type 3, reads the queue, the
 * state, the current item and the slideshow delay. The elapsed time from the new delay until the
 * next photo shows is the measure that proves the delay took effect.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Photos on a renderer: queued photos run as a slideshow; the photo player's time button sets
 * the delay on the renderer, and the show advances after it, the screen following.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RemotePhotoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void slideshowAdvancesAfterTheDelaySetFromTheTimeButton() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Photos/Sea.jpg", "Photos/Sky.jpg", "Photos/Sun.jpg");
		h.renderer("Kitchen");
		PlaySteps.home(h);
		// Type 3 is the photo renderer.
		final PlaySteps.Probe kitchen = new PlaySteps.Probe(GlobalDeviceManager.GetDefaultRenderer(3));

		h.click(R.id.photos_tab);
		// Opens Photos and taps Queue All only once that row is enabled.
		PlaySteps.queueAll(h, "Photos");
		h.idleUntil("the slideshow", () -> kitchen.queue().equals(Arrays.asList("Sea", "Sky", "Sun")) && kitchen.state() == 1
				&& PlaySteps.text(h.front(), R.id.contenttitle).equals("Sea"));
		// The delay the renderer holds before any choice is 15.
		assertEquals("15", kitchen.slideshowDelay());
		h.click(R.id.content_titles);
		final RemotePhoto player = h.waitFor(RemotePhoto.class);

		// The time button shows its delay choices in an AlertDialog list, which the wait below
		// picks up.
		h.click(R.id.btnTime);
		h.idleUntil("the delay choices", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		h.show();
		// The first choice is expected to set a delay of 5.
		choices.performItemClick(choices.getChildAt(0), 0, choices.getItemIdAtPosition(0));
		h.idleUntil("5 seconds a photo", () -> kitchen.slideshowDelay().equals("5") && kitchen.state() == 1);
		// Timing starts only once the renderer reports the new delay and is playing.
		long shown = System.currentTimeMillis();
		h.idleUntil("the next photo", () -> kitchen.playing().equals("Sky") && PlaySteps.text(player, R.id.contenttitle).equals("Sky"));
		long waited = System.currentTimeMillis() - shown;
		h.show();
		// The window of 3 to 10 s tells the 5 s delay from the old 15 s and leaves slack for the
		// polling.
		assertTrue("after 5 s, not 15: " + waited, waited > 3000 && waited < 10000);
	}
}
