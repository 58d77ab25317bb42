/*
 * Serves one track next to a 64x64 cover.png filled with 0x00c0c0, browses to its album and waits
 * until the row icon shows that colour. It then checks that DBthumbs stored a URI ending in the
 * cover's MediaServer id and .png. Last, it repaints the served cover 0xc00000, goes back and
 * reopens the album; the icon must still show the first colour, so it comes from the stored
 * thumbnail rather than a new fetch.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

import com.pv.twonkyremote.db.DBthumbs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tmsstub.MediaServer;

/** Thumbnails: a track with album art shows it as its icon, and the next time the icon comes from DBthumbs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ThumbnailsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits until the icon of the row holding title shows a bitmap of colour rgb. */
	static void iconShows(AppHarness h, String title, int rgb) {
		h.idleUntil(title + "'s icon", () -> {
			ImageView icon = (ImageView) XferSteps.row(h, 0, title).findViewById(R.id.library_item_icon);
			Bitmap b = icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
			// Masking with 0xffffff drops alpha, so only RGB is compared, and the centre pixel is
			// read; a drawable that isn't a BitmapDrawable counts as not yet shown.
			return b != null && (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff) == rgb;
		});
	}

	@Test
	public void albumArtShowsAndComesFromTheCacheTheSecondTime() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den", "Music/Album/one.mp3");
		File cover = new File(den, "Music/Album/cover.png");
		PlaySteps.png(cover, 64, 64, 0x00c0c0);
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");
		XferSteps.open(h, "Music");
		XferSteps.open(h, "Album");
		iconShows(h, "one", 0x00c0c0);
		Cursor cached = new DBthumbs(AppHarness.app()).open().getAllThumbs();
		assertTrue(cached.getString(cached.getColumnIndex(DBthumbs.KEY_URI)).endsWith(MediaServer.idOf(cover) + ".png"));
		// After this the server would hand out 0xc00000, so the first colour can only come from
		// the stored thumbnail.
		PlaySteps.png(cover, 64, 64, 0xc00000);
		h.back();
		XferSteps.open(h, "Album");
		iconShows(h, "one", 0x00c0c0);
	}
}
