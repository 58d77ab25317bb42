package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The media wall, opened by its explicit intent: on an empty cache its built-in picture; then the
 * thumbnails the app cached in DBthumbs while browsing, newest first; refresh plays the next trick
 * over the cells.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MediaWallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wallShowsTheNewestThumbnailsAndAnimatesOnRefresh() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den", "Music/Old/one.mp3", "Music/New/two.mp3");
		PlaySteps.png(new File(den, "Music/Old/cover.png"), 64, 64, 0xc00000);
		h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		// nothing cached yet: the wall seeds the cache with its built-in picture
		MediaWall wall = (MediaWall) h.start(new Intent(h.front(), MediaWall.class));
		h.step();
		assertEquals(1, ((GridView) wall.findViewById(R.id.gridview)).getAdapter().getCount());
		h.back();
		XferSteps.open(h, "Music");
		XferSteps.open(h, "Old");
		ThumbnailsTest.iconShows(h, "one", 0xc00000);
		h.back();
		PlaySteps.png(new File(den, "Music/New/cover.png"), 64, 64, 0x0000c0);
		XferSteps.open(h, "New");
		ThumbnailsTest.iconShows(h, "two", 0x0000c0);

		wall = (MediaWall) h.start(new Intent(h.front(), MediaWall.class));
		h.step();
		h.show();
		GridView grid = (GridView) wall.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(0x0000c0, colour(grid, 0));
		assertEquals(0xc00000, colour(grid, 1));

		h.click(R.id.txt_refresh); // the first trick: a frame animation in every cell
		h.idleFor(100);
		for (int cell = 0; cell < 2; cell++) {
			assertTrue(((ImageView) grid.getChildAt(cell)).getDrawable() instanceof AnimationDrawable);
		}
		h.click(R.id.txt_refresh); // the next: every cell scales down and fades
		h.idleFor(100);
		for (int cell = 0; cell < 2; cell++) {
			List<Animation> played = shadowOf(grid.getChildAt(cell)).getAnimations();
			assertEquals(1, played.size());
			assertEquals(600, played.get(0).getDuration());
		}
	}

	private static int colour(GridView grid, int cell) {
		Bitmap b = ((BitmapDrawable) ((ImageView) grid.getChildAt(cell)).getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
	}
}
