/*
 * Drives BeamIntent and PVBeamIntentFilter with explicit intents in one test. A plain-text SEND
 * and a vnd.youtube VIEW are each checked by what BeamIntent's renderer queue holds. For the text,
 * the alert dialog message is checked too, and the queue must be bound to the slot 1 default
 * renderer. PVBeamIntentFilter then gets a beam-content intent and the same YouTube URI, and the
 * URI extra of its result intent is compared.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.pv.beam.PVBeamIntentFilter;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The two other beam entries: BeamIntent queues a shared link (a YouTube one as its watch URL) on
 * the selected renderer and shows it; PVBeamIntentFilter shows what it was given and returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeamIntentsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void beamIntentQueuesLinksAndPvBeamReturnsThem() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Shelf", "Music/a.mp3");
		h.renderer("Box");
		h.firstRun("Shelf", "Box");
		// the renderer the startup wizard selects
		Global.setSelectedRenderer(GlobalDeviceManager.GetDefaultRenderer(1));

		// start returns the launched activity, so the cast reaches its mRendererQueue field
		// directly.
		BeamIntent beam = (BeamIntent) h.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/XferLink.mp3").setComponent(component(BeamIntent.class)));
		assertEquals("http://127.0.0.1:9/XferLink.mp3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(GlobalDeviceManager.GetDefaultRenderer(1), beam.mRendererQueue.GetRendererBookmark());
		assertEquals("[http://127.0.0.1:9/XferLink.mp3]", XferSteps.queued(beam.mRendererQueue).toString());
		Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:XferVid42?vndapp=youtube"));
		// Counting the matches checks that the vnd.youtube VIEW filter resolves to exactly three
		// activities; a screen added or removed fails here.
		assertEquals(3, AppHarness.app().getPackageManager().queryIntentActivities(youtube, 0).size()); // the three beam screens
		// The same Intent object is made explicit, so it goes straight to BeamIntent and a new
		// activity's queue is checked.
		beam = (BeamIntent) h.start(youtube.setComponent(component(BeamIntent.class)));
		// The id after vnd.youtube: becomes the watch URL's v parameter, and the vndapp query part
		// is dropped.
		assertEquals("[http://www.youtube.com/watch?v=XferVid42]", XferSteps.queued(beam.mRendererQueue).toString());

		Activity pv = h.start(new Intent("com.pv.twrem.action.ACTION_BEAM_CONTENT").setDataAndType(Uri.parse("http://127.0.0.1:9/XferClip.mp4"), "video/mp4")
				.setComponent(component(PVBeamIntentFilter.class)));
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// startsWith, because the dialog message goes on after the MIME type line.
		assertTrue(shown, shown.startsWith("done with intent:\nhttp://127.0.0.1:9/XferClip.mp4\nMIME type:\nvideo/mp4\n"));
		// The beamed URI must come back as the URI string extra of the result intent, with
		// RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(pv).getResultCode());
		assertEquals("http://127.0.0.1:9/XferClip.mp4", shadowOf(pv).getResultIntent().getStringExtra("URI"));
		pv = h.start(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:XferVid42?vndapp=youtube")).setComponent(component(PVBeamIntentFilter.class)));
		// The same YouTube conversion applies to the returned URI as to BeamIntent's queue.
		assertEquals("http://www.youtube.com/watch?v=XferVid42", shadowOf(pv).getResultIntent().getStringExtra("URI"));
	}

	/**
	 * Builds an explicit component in the app's package, so the intent is delivered to that class
	 * without type-based resolution.
	 */
	private static ComponentName component(Class<?> cls) {
		return new ComponentName(AppHarness.app(), cls);
	}

}
