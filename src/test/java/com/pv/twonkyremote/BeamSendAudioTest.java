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
	private final File song = new File("/sdcard/XferBeam/XferBeamSong.mp3");

	@After
	public void clean() {
		song.delete();
		song.getParentFile().delete();
	}

	@Test
	public void sharedTrackPlaysOnTheMusicRenderer() throws Exception {
		XferSteps.write(song, 40000);
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Shelf", "Music/a.mp3");
		h.renderer("Box");
		h.firstRun("Shelf", "Box");
		h.leave();
		h.screens.clear();

		Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mpeg")
				.putExtra(Intent.EXTRA_STREAM, XferSteps.OtherApp.share(song, "audio/mpeg"));
		h.start(send);
		h.waitFor(RemoteMusic.class);
		h.show();
		RendererQueue q = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.MUSIC);
		assertEquals("Box", GlobalDeviceManager.GetDefaultRendererName(1));
		assertEquals(q.GetRendererBookmark(), GlobalDeviceManager.GetDefaultRenderer(1));
		assertEquals(song.getPath(), q.GetQueueList().get(0).getBookMark());
		h.idleUntil("the track playing", () -> q.GetRendererState() == RendererQueue.RendererPlayState.RENDERER_PLAYING);
		assertEquals(Arrays.asList("GenericBeamIntentFilter", "BeamURIHandler", "SplashScreen", "SelectServer ServerSelectionMode=2",
				"SelectRenderer RendererSelectionMode=2", "RemoteMusic"), h.screens);
	}
}
