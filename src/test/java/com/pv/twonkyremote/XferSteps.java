package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the transfer and beam tests share: library rows, context menus, test files, the download service. */
public class XferSteps {
	/** The library list shown on the screen in front, or null. */
	static ListView libraryList(Activity a) {
		return find(a.getWindow().getDecorView());
	}

	private static ListView find(View v) {
		if (v instanceof LibraryList && v.isShown()) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** Picks the server on the copy-to screen, which lists the other servers only, and hands the choice back. */
	static void copyTo(AppHarness h, HomeScreen home, String server) {
		CopyToServer copy = h.waitFor(CopyToServer.class);
		row(h, R.id.copyto_list, server);
		h.show();
		assertEquals(Arrays.asList("[" + server + "]"), AppHarness.texts(copy.findViewById(R.id.copyto_list)));
		h.tapRow(R.id.copyto_list, server);
		h.waitFor(HomeScreen.class);
		shadowOf(home).receiveResult(copy.getIntent(), shadowOf(copy).getResultCode(), shadowOf(copy).getResultIntent());
		h.step();
	}

	/** Waits until the list in front (the library list if listId is 0) shows a row holding text. */
	static View row(final AppHarness h, final int listId, final String text) {
		final View[] found = new View[1];
		h.idleUntil("a row " + text, () -> {
			ListView l = listId == 0 ? libraryList(h.front()) : (ListView) h.front().findViewById(listId);
			for (int i = 0; l != null && i < l.getChildCount(); i++) {
				if (AppHarness.texts(l.getChildAt(i)).contains(text)) {
					found[0] = l.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Taps the library row holding text (a folder opens). */
	static void open(AppHarness h, String text) {
		View row = row(h, 0, text);
		ListView l = (ListView) row.getParent();
		int pos = l.getPositionForView(row);
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
		h.step();
	}

	/** Long-presses the row holding text in the list (0: the library list) and picks the context menu item. */
	static void contextMenu(AppHarness h, int listId, String text, int itemRes) {
		row(h, listId, text).performLongClick();
		h.step();
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("a context menu", d);
		ListView items = ((AlertDialog) d).getListView();
		String item = h.front().getString(itemRes);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (AppHarness.texts(items.getChildAt(i)).contains(item)) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				h.step();
				return;
			}
		}
		throw new AssertionError("no " + item + " in " + AppHarness.texts(d.getWindow().getDecorView()));
	}

	/** Writes size random bytes to f (its folders made) and returns them. */
	static byte[] write(File f, int size) throws IOException {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return data;
	}

	static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** The bookmarks (URIs for beamed items) of a renderer queue's items. */
	static List<String> queued(RendererQueue q) {
		List<String> out = new ArrayList<String>();
		for (RendererQueueHelper.RendererQueueItem i : q.GetQueueList()) {
			out.add(i.getBookMark());
		}
		return out;
	}

	/** Registers an observer of every transfer with the app's download service, as its screens do. */
	static void observeTransfers(AppHarness h, final Observer observer) {
		h.front().bindService(new Intent(h.front(), DownloadService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				try {
					new Messenger(binder).send(Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT, observer));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		h.step();
	}

	/**
	 * Holds a transfer's thread in its progress report once it has passed a share of its bytes,
	 * until released, so a test sees the transfer half way.
	 */
	static class Gate implements Observer {
		private volatile String mTitle;
		private volatile float mAt;
		/** How many holds have begun. */
		volatile int holds;
		private final Semaphore mGo = new Semaphore(0);

		/** The next progress of the transfer titled title at or past share at of its size holds. */
		void arm(String title, float at) {
			mAt = at;
			mTitle = title;
		}

		void release() {
			mGo.release();
		}

		public void update(Observable o, Object arg) {
			DownloadService.TransferTask t = (DownloadService.TransferTask) o;
			if (((DownloadService.TransferMessage) arg).getStatus() == DownloadService.TransferStatus.TRANSFER_PROGRESS
					&& t.getTitle().equals(mTitle) && t.getSize() >= mAt * t.getTotalSize()) {
				mTitle = null;
				holds++;
				try {
					mGo.tryAcquire(AppHarness.WAIT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Another app's content provider, as a gallery or music app has: content://xfer.files/NAME
	 * gives a file's MIME type, its path in the MediaStore data column, and its bytes (through the
	 * host's content resolver, as Robolectric can't close a provider's file descriptors on JDK 17).
	 */
	public static class OtherApp extends ContentProvider {
		static final Map<String, File> FILES = new HashMap<String, File>();
		static final Map<String, String> TYPES = new HashMap<String, String>();

		/** Shares the file under its name with the given type and returns its content URI. */
		static Uri share(File f, String type) {
			if (FILES.isEmpty()) {
				Robolectric.setupContentProvider(OtherApp.class, "xfer.files");
			}
			FILES.put(f.getName(), f);
			TYPES.put(f.getName(), type);
			Uri uri = Uri.parse("content://xfer.files/" + f.getName());
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(f);
				} catch (FileNotFoundException e) {
					throw new AssertionError(e);
				}
			});
			return uri;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { FILES.get(uri.getLastPathSegment()).getPath() });
			return c;
		}

		public String getType(Uri uri) {
			return TYPES.get(uri.getLastPathSegment());
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
