/*
 * Shares a 40-second WAV as a content URI with SEND and no component. The app must start at the
 * beam filter and pass the splash and selection screens into RemoteMusic. The music queue must
 * hold the song's file path, point at the slot 1 renderer Box, and reach the playing state with
 * 0:40 shown.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app shares an audio file (SEND): the app starts, queues the track on the music renderer and plays it. */
@RunWith(RobolectricTestRunner.class)
public class BeamSendAudioTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * On the emulated /sdcard; the After method deletes the file and then its parent folder.
	 */
	private final File song = new File("/sdcard/XferBeam/XferBeamSong.wav");

	@After
	public void clean() {
		song.delete();
		song.getParentFile().delete();
	}

	@Test
	public void sharedTrackPlaysOnTheMusicRenderer() throws Exception {
		// The 40 here is the length the 0:40 duration check expects.
		PlaySteps.wav(song, 40);
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Shelf", "Music/a.mp3");
		h.renderer("Box");
		h.firstRun("Shelf", "Box");
		h.leave();
		// Drops the screens recorded during setup, so the final list starts at the beam entry.
		h.screens.clear();

		Intent send = new Intent(Intent.ACTION_SEND).setType("audio/x-wav")
				.putExtra(Intent.EXTRA_STREAM, XferSteps.OtherApp.share(song, "audio/x-wav"));
		h.start(send);
		h.waitFor(RemoteMusic.class);
		h.show();
		RendererQueue q = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.MUSIC);
		assertEquals("Box", GlobalDeviceManager.GetDefaultRendererName(1));
		assertEquals(q.GetRendererBookmark(), GlobalDeviceManager.GetDefaultRenderer(1));
		assertEquals(song.getPath(), q.GetQueueList().get(0).getBookMark());
		// Both conditions sit in one lambda, so the wait ends only when the play state and the
		// shown duration hold together.
		h.idleUntil("the track playing, its length shown", () -> q.GetRendererState() == RendererQueue.RendererPlayState.RENDERER_PLAYING
				&& PlaySteps.text(h.front(), R.id.duration).equals("0:40"));
		// The exact order of screens, selection modes included, is part of what is checked.
		assertEquals(Arrays.asList("GenericBeamIntentFilter", "BeamURIHandler", "SplashScreen", "SelectServer ServerSelectionMode=2",
				"SelectRenderer RendererSelectionMode=2", "RemoteMusic"), h.screens);
	}
}
