package com.pv.twonkyremote;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Steps the playback tests share: media files whose headers state a length, a look at a renderer
 * through a control-point context of its own (as another remote would see it), and touches.
 */
class PlaySteps {
	/** A WAV header stating secs of 8 kHz 8-bit mono audio (the samples themselves are left out). */
	static void wav(File f, int secs) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 8000 * secs).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(8000 * secs);
		write(f, b.array());
	}

	/** An MP4 header (moov/mvhd) stating secs. */
	static void mp4(File f, int secs) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(48);
		b.putInt(48).put("moov".getBytes()).putInt(40).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
				.putInt(1000).putInt(1000 * secs);
		write(f, b.array());
	}

	/** A PNG picture of w x h in one colour (e.g. a folder's cover art). */
	static void png(File f, int w, int h, int rgb) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(img, "png", f);
	}

	private static void write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/**
	 * First run from the launcher on server Den and renderer Kitchen, then a moment: the home
	 * screen ignores plays and queueing within a second of its start.
	 */
	static void home(AppHarness h) {
		h.firstRun("Den", "Kitchen");
		moment(h, 1100);
	}

	/** Opens the library folder and taps its Queue All row once the folder's items are there. */
	static void queueAll(AppHarness h, String folder) {
		h.tapRow(R.id.library_list, folder);
		h.idleUntil("Queue All enabled", () -> XferSteps.row(h, 0, "Queue All").isEnabled());
		h.tapRow(R.id.library_list, "Queue All");
	}

	/**
	 * Music tracks of 200 s with the given titles on server Den, renderer Kitchen; from the start,
	 * Queue All in Music; returns Kitchen once it plays the queue.
	 */
	static Probe queueAll(AppHarness h, String... titles) throws Exception {
		File den = h.server("Den");
		for (String t : titles) {
			wav(new File(den, "Music/" + t + ".wav"), 200);
		}
		h.renderer("Kitchen");
		home(h);
		final Probe kitchen = new Probe(GlobalDeviceManager.GetDefaultRenderer(1));
		queueAll(h, "Music");
		h.idleUntil("all queued", () -> kitchen.queue().size() == titles.length && kitchen.state() == 1);
		return kitchen;
	}

	/**
	 * On the home screen, the tab's renderer chosen through the mini player's device button
	 * (rendererType 1 music, 2 video, 3 photos); returns it once the tab's queue has moved there
	 * (the move clears that renderer's queue, so nothing is played there before).
	 */
	static Probe choose(AppHarness h, int tab, String renderer, final int rendererType) {
		h.click(tab);
		h.click(R.id.btnDevice);
		h.waitFor(SelectRenderer.class);
		h.tapRow(R.id.deviceList, renderer);
		h.click(R.id.btnNext);
		h.waitFor(HomeScreen.class);
		final String bookmark = GlobalDeviceManager.GetDefaultRenderer(rendererType);
		h.idleUntil("the queue on " + renderer, () -> {
			RendererQueue q = HomeScreen.GetQueue(rendererType - 1);
			return q.GetRendererBookmark().equals(bookmark) && q.GetHelper().GetJobList().isEmpty();
		});
		return new Probe(bookmark);
	}

	/** A renderer as seen through a control-point context of the test's own. */
	static class Probe {
		final int ctx = tm_dmr_cp_j.createContext();

		Probe(String rendererBookmark) {
			tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(ctx, rendererBookmark);
		}

		/** 0 stopped, 1 playing, 3 paused, 6 no media. */
		int state() {
			tm_int32_class_j s = new tm_int32_class_j(-1);
			tm_dmr_cp_j.tm_dmrcp_get_state_jni(ctx, s, 0, new tm_string_class_j(""), 0, new tm_string_class_j(""));
			return s.Value;
		}

		int positionSecs() {
			tm_string_class_j pos = new tm_string_class_j("");
			tm_dmr_cp_j.tm_dmrcp_get_state_jni(ctx, new tm_int32_class_j(0), 0, pos, 0, new tm_string_class_j(""));
			return Global.getTimeSecs(pos.Value);
		}

		int volume() {
			tm_int32_class_j v = new tm_int32_class_j(-1);
			tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(ctx, v);
			return v.Value;
		}

		String slideshowDelay() {
			tm_string_class_j d = new tm_string_class_j("");
			tm_dmr_cp_j.tm_dmrcp_ioctl_jni(ctx, "DMRGetSlideshowDelay", 0, d);
			return d.Value;
		}

		int playIndex() {
			tm_int32_class_j i = new tm_int32_class_j(-1);
			tm_dmr_cp_j.tm_queue_get_playindex_jni(ctx, i, new tm_int32_class_j(0));
			return i.Value;
		}

		/** The titles in the renderer's queue, in its order. */
		List<String> queue() {
			List<String> titles = new ArrayList<String>();
			tm_int32_class_j n = new tm_int32_class_j(0);
			tm_dmr_cp_j.tm_queue_get_count_jni(ctx, n);
			for (int i = 0; i < n.Value; i++) {
				tm_string_class_j t = new tm_string_class_j("");
				tm_dmr_cp_j.tm_queue_go_index_jni(ctx, i);
				tm_dmr_cp_j.tm_queue_extract_metadata_jni(ctx, "Title", 0, t);
				titles.add(t.Value);
			}
			return titles;
		}

		/** The title of the item the renderer is on, or "" with none. */
		String playing() {
			int i = playIndex();
			List<String> q = queue();
			return i >= 0 && i < q.size() ? q.get(i) : "";
		}
	}

	/** Lets ms of real time pass, as a user does between taps (the home screen ignores a second play within a second). */
	static void moment(AppHarness h, long ms) {
		final long until = System.currentTimeMillis() + ms;
		h.idleUntil("a moment", () -> System.currentTimeMillis() >= until);
	}

	/** The text of the TextView with that id on the activity. */
	static String text(android.app.Activity a, int id) {
		return text(a, id, a.getWindow().getDecorView());
	}

	/** The text of the TextView with that id within the view (e.g. a list row). */
	static String text(android.app.Activity a, int id, View in) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	/** Drags a view (a slider) sideways by dx from its middle, and lets go. */
	static void slide(View v, int dx) {
		int x = v.getWidth() / 2, y = v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/** Drags row from of the list by its grabber onto row to, and lets go there. */
	static void dragRow(android.widget.ListView list, int from, int to) {
		View grabber = list.getChildAt(from).findViewById(R.id.grabber);
		int x = grabber.getLeft() + grabber.getWidth() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, middle(list, from), 0));
		for (int i = from + 1; i <= to; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, middle(list, i), 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, middle(list, to), 0));
	}

	private static int middle(android.widget.ListView list, int row) {
		View v = list.getChildAt(row);
		return v.getTop() + v.getHeight() / 2;
	}

	/** The first line of each row of the list, in order. */
	static List<String> rows(android.widget.ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.dual_line_text1)).getText().toString());
		}
		return titles;
	}

	/** The slider that Player put into the layout with that id. */
	static SliderView slider(android.app.Activity a, int layoutId) {
		return (SliderView) ((ViewGroup) a.findViewById(layoutId)).getChildAt(0);
	}
}
