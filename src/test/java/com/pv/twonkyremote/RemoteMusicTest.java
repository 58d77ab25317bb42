/*
 * Serves two WAV tracks, of 200 and 300 s, and a cover picture from Den, and has Kitchen play
 * them. A Probe reads Kitchen's state, queue, position and volume through a control-point context
 * of its own, so each check is what the renderer reports, not what the app shows. Every player
 * action is followed by a wait until both the renderer and the screen agree.
 */
package com.pv.twonkyremote;


import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A track tapped in the library plays on the music renderer; the player shows its title, time and
 * art; pause, resume, next, previous, seek and volume reach the renderer and the screen follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RemoteMusicTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trackPlaysOnTheRendererAndThePlayerControlsIt() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den");
		PlaySteps.wav(new File(den, "Music/One.wav"), 200);
		PlaySteps.wav(new File(den, "Music/Two.wav"), 300);
		PlaySteps.png(new File(den, "Music/cover.png"), 64, 64, 0xcc3300);
		h.renderer("Kitchen");
		// First run on Den and Kitchen, then the pause the home screen needs before it accepts a
		// play.
		PlaySteps.home(h);
		// Renderer type 1 is the music renderer.
		final PlaySteps.Probe kitchen = new PlaySteps.Probe(GlobalDeviceManager.GetDefaultRenderer(1));

		h.tapRow(R.id.library_list, "Music");
		h.tapRow(R.id.library_list, "One");
		h.idleUntil("One playing", () -> kitchen.state() == 1 && kitchen.playing().equals("One")
				&& PlaySteps.text(h.front(), R.id.contenttitle).equals("One"));
		// Queues Two through its row's queue button, which makes the queue two long so next and
		// previous have somewhere to go.
		XferSteps.row(h, 0, "Two").findViewById(R.id.btn_queue_library_item).performClick();
		h.idleUntil("Two queued", () -> kitchen.queue().size() == 2);
		h.click(R.id.content_titles);
		final RemoteMusic player = h.waitFor(RemoteMusic.class);
		// the art: One's cover in the middle and Two's beside it (the placeholder alone when none loads)
		h.idleUntil("the title, time and art", () -> PlaySteps.text(player, R.id.contenttitle).equals("One")
				&& PlaySteps.text(player, R.id.duration).equals("3:20")
				&& ((android.view.ViewGroup) player.findViewById(R.id.artholder)).getChildCount() == 2);
		h.show();

		h.click(R.id.btnPause);
		// State 3 is paused; the play button replaces pause on screen.
		h.idleUntil("paused", () -> kitchen.state() == 3 && player.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
		h.click(R.id.btnPlay);
		h.idleUntil("playing again", () -> kitchen.state() == 1 && player.findViewById(R.id.btnPause).getVisibility() == View.VISIBLE);
		h.click(R.id.btnNext);
		h.idleUntil("Two playing", () -> kitchen.playing().equals("Two") && kitchen.state() == 1
				&& PlaySteps.text(player, R.id.contenttitle).equals("Two") && PlaySteps.text(player, R.id.duration).equals("5:00"));
		// The back button returns to the previous queue item, One.
		h.click(R.id.btnBack);
		h.idleUntil("One again", () -> kitchen.playing().equals("One") && kitchen.state() == 1
				&& PlaySteps.text(player, R.id.contenttitle).equals("One"));
		h.show();

		PlaySteps.slide(PlaySteps.slider(player, R.id.timelinelayout), 73);
		// Needs both the renderer at 100 s or more and the screen showing a position from 1:40 to
		// 1:49.
		h.idleUntil("the middle of One", () -> kitchen.positionSecs() >= 100 && PlaySteps.text(player, R.id.currentposition).startsWith("1:4"));
		PlaySteps.slide(PlaySteps.slider(player, R.id.volumelayout), 36);
		// The volume drag is read back as a percentage from the renderer.
		h.idleUntil("louder", () -> kitchen.volume() == 74);
		h.show();
	}
}
