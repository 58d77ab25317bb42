/*
 * Plays a track on Kitchen, queues a second one and seeks to the middle of the first, then picks
 * Hall from the player's device button. Two Probes watch Kitchen and Hall through contexts of
 * their own. Because each Probe is bound to the bookmark it was given, reading the default music
 * renderer before and after the switch yields one Probe per renderer.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Another renderer chosen from the player: the queue moves there and the track goes on from the
 * same place; the old renderer stops and the player follows the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MovePlaybackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queueAndPositionContinueOnTheChosenRenderer() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den");
		PlaySteps.wav(new File(den, "Music/One.wav"), 200);
		PlaySteps.wav(new File(den, "Music/Two.wav"), 200);
		h.renderer("Kitchen");
		h.renderer("Hall");
		PlaySteps.home(h);
		// Built before the switch, so this Probe keeps watching Kitchen after the default changes.
		final PlaySteps.Probe kitchen = new PlaySteps.Probe(GlobalDeviceManager.GetDefaultRenderer(1));
		h.tapRow(R.id.library_list, "Music");
		h.tapRow(R.id.library_list, "One");
		h.idleUntil("One playing", () -> kitchen.state() == 1 && PlaySteps.text(h.front(), R.id.contenttitle).equals("One"));
		XferSteps.row(h, 0, "Two").findViewById(R.id.btn_queue_library_item).performClick();
		h.idleUntil("Two queued", () -> kitchen.queue().size() == 2);
		h.click(R.id.content_titles);
		final RemoteMusic kitchenPlayer = h.waitFor(RemoteMusic.class);
		// The drag must land One, 200 s long, somewhere in 1:40–1:49; the wait below accepts any
		// second of that range.
		PlaySteps.slide(PlaySteps.slider(kitchenPlayer, R.id.timelinelayout), 73);
		h.idleUntil("the middle of One", () -> PlaySteps.text(kitchenPlayer, R.id.currentposition).startsWith("1:4"));

		h.click(R.id.btnDevice);
		h.waitFor(SelectRenderer.class);
		h.tapRow(R.id.deviceList, "Hall");
		h.click(R.id.btnNext);
		// Read after Next in the selector, the default music renderer is now Hall.
		final PlaySteps.Probe hall = new PlaySteps.Probe(GlobalDeviceManager.GetDefaultRenderer(1));
		// The player must be a new RemoteMusic, not the Kitchen one, titled Hall and showing the
		// same 1:4x position, while Hall plays One from 100 s on.
		h.idleUntil("One going on on Hall", () -> hall.state() == 1 && hall.playing().equals("One") && hall.positionSecs() >= 100
				&& h.front() instanceof RemoteMusic && h.front() != kitchenPlayer
				&& PlaySteps.text(h.front(), R.id.devicetitle).equals("Hall")
				&& PlaySteps.text(h.front(), R.id.currentposition).startsWith("1:4"));
		h.show();
		assertEquals(Arrays.asList("One", "Two"), hall.queue());
		// Kitchen is left in state 0, stopped.
		assertEquals(0, kitchen.state());
	}
}
