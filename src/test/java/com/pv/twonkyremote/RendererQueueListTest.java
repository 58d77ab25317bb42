/*
 * Queues three tracks on Kitchen with PlaySteps.queueAll, then works the queue list screen: a tap
 * plays an item, Save writes a playlist, and Clear empties the queue. Each step is checked on two
 * sides: the renderer probe, and either a screen label or the Den server folder on disk.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tmsstub.MediaServer;

/**
 * The mini player's queue list: a tapped item plays on the renderer; Save stores the queue as a
 * playlist that the server then lists; Clear empties the renderer's queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RendererQueueListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chosenItemPlaysQueueSavesAsPlaylistAndClears() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		final PlaySteps.Probe kitchen = PlaySteps.queueAll(h, "One", "Two", "Three");
		// The queue holds One, Three, Two, not the order the names were passed in; the playlist
		// check further down expects this same order.
		assertEquals(Arrays.asList("One", "Three", "Two"), kitchen.queue());
		File den = new File(h.network, "servers/Den");

		h.click(R.id.btnQueue);
		h.waitFor(RendererQueueList.class);
		h.tapRow(android.R.id.list, "Two");
		h.idleUntil("Two playing", () -> kitchen.playing().equals("Two") && kitchen.state() == 1);
		h.show();
		assertEquals("3 items", PlaySteps.text(h.front(), R.id.totalcount));

		h.click(R.id.btnSaveImage);
		// The dialog's custom view holds the focused EditText, and the name typed there becomes
		// the file Evening.wpl in the Den folder.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(android.R.id.custom).findFocus()).setText("Evening");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String saved = h.front().getString(R.string.queueSaved);
		// The wait ends only once the latest dialog is showing and its texts include the
		// queueSaved string, so the file is read after that confirmation.
		h.idleUntil("saved", () -> ShadowDialog.getLatestDialog().isShowing()
				&& AppHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(saved));
		String wpl = new String(XferSteps.read(new File(den, "Evening.wpl")), "UTF-8");
		String one = MediaServer.idOf(new File(den, "Music/One.wav")), two = MediaServer.idOf(new File(den, "Music/Two.wav")),
				three = MediaServer.idOf(new File(den, "Music/Three.wav"));
		// Each id's position in the WPL text must follow the queue order One, Three, Two; the WPL
		// text is the message shown on failure.
		assertTrue(wpl, wpl.indexOf(one) < wpl.indexOf(three) && wpl.indexOf(three) < wpl.indexOf(two));

		h.click(R.id.btnClearImage);
		// Clear has to empty both the probe's queue and the count label.
		h.idleUntil("an empty queue", () -> kitchen.queue().isEmpty() && PlaySteps.text(h.front(), R.id.totalcount).equals("0 items"));
		h.show();
	}
}
