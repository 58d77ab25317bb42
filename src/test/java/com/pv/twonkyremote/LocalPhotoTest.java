package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Photos on the phone, from a media server of the network (fetched over HTTP): queued, then one
 * picked in the queue list; LocalPhoto shows each image, a tap shows the panels, the time button
 * slows the slideshow, next and previous move through the queue, and an image that can't be read
 * shows the placeholder instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LocalPhotoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void photosShowOnThePhoneNextPreviousAndAnUnreadableOneShowsThePlaceholder() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File album = new File(h.server("Den"), "Album");
		PlaySteps.png(new File(album, "a.png"), 40, 30, 0x808080);
		PlaySteps.png(new File(album, "b.png"), 30, 40, 0x808080);
		PlaySteps.png(new File(album, "c.png"), 50, 50, 0x808080);
		h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		PlaySteps.moment(h, 1100);
		h.click(R.id.photos_tab);
		PlaySteps.queueAll(h, "Album");
		final RendererQueue photos = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.PHOTOS);
		h.idleUntil("three queued", () -> photos.GetQueueList().size() == 3);
		h.click(R.id.btnQueue);
		h.waitFor(RendererQueueList.class);
		h.show();
		h.tapRow(android.R.id.list, "a");
		final LocalPhoto player = h.waitFor(LocalPhoto.class);
		final ImageView image = (ImageView) player.findViewById(R.id.localphotoimage);
		h.idleUntil("a, tapped, shown", () -> "40x30".equals(size(image.getDrawable())));
		// a tap shows the panels; the time button slows the slideshow to a minute a photo
		tap(player);
		h.step();
		assertEquals(View.VISIBLE, player.findViewById(R.id.bottom_panel).getVisibility());
		h.click(R.id.btnTime);
		h.idleUntil("the delay choices", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getChildAt(4), 4, choices.getItemIdAtPosition(4));
		h.idleFor(1500);
		// with its title: the player's index follows the renderer's play events, which can come
		// after the image on a loaded machine (the interval's replay of a even after next)
		h.click(R.id.btnNext);
		h.idleUntil("b shown", () -> "30x40".equals(size(image.getDrawable())) && "b".equals(PlaySteps.text(player, R.id.contenttitle)));
		h.click(R.id.btnBack);
		h.idleUntil("a shown", () -> "40x30".equals(size(image.getDrawable())) && "a".equals(PlaySteps.text(player, R.id.contenttitle)));
		h.show();

		h.click(R.id.btnNext);
		h.idleUntil("b shown again", () -> "30x40".equals(size(image.getDrawable())) && "b".equals(PlaySteps.text(player, R.id.contenttitle)));
		new File(album, "c.png").delete(); // c can't be read any more
		h.click(R.id.btnNext);
		h.idleUntil("the placeholder for c", () -> image.getDrawable() != null
				&& shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.art_photo_placeholder_250px
				&& "c".equals(PlaySteps.text(player, R.id.contenttitle)));
		h.show();
	}

	private static void tap(android.app.Activity a) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private static String size(Drawable d) {
		if (d instanceof TransitionDrawable) {
			d = ((TransitionDrawable) d).getDrawable(1); // a cross-fade shows its second image
		}
		return d instanceof BitmapDrawable ? d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() : null;
	}
}
