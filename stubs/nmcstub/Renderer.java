/*
 * Part of the stand-in for the control-point library nmc-jni (see Cp): one renderer and the DMR
 * contexts standing on it (Control). The control point keeps the renderer's queue, its current
 * item (the play index), play state, position, volume and slideshow delay. A renderer of the
 * network folder plays by the clock: the position advances while it plays, an item ends after its
 * Resource@Duration (an image after the slideshow delay) and the next one starts. A local renderer
 * (an enabled LDMR2 object) gets each command through its Java methods (setPlayinfo with the
 * item's DIDL-Lite, play, setPause, stop, seekTime, volume, getProperty) and reports back through
 * its event* natives (the first int of each is its play state); an item ending there also starts
 * the next. Every play state change gives a queue callback and a DmrChangedState callback.
 */
package nmcstub;

import com.pv.nmc.LDMR2;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tmsstub.MediaServer;

final class Renderer {
	static final int STOPPED = 0, PLAYING = 1, TRANSITIONING = 2, PAUSED = 3, NO_MEDIA = 6;
	static final int CLEARED = 1001, REMOVED = 1003, ADDED = 1004, MOVED = 1005;

	/** One DMR context: the renderer it stands on and its cursor in that renderer's queue. */
	static final class Control {
		Renderer renderer;
		int cursor;

		Renderer live() {
			synchronized (Cp.LOCK) {
				if (renderer == null || Cp.renderers.get(renderer.udn) != renderer) {
					throw Cp.fail(Cp.GONE);
				}
				return renderer;
			}
		}

		void select(Renderer r) {
			synchronized (Cp.LOCK) {
				if (r != renderer) {
					cursor = 0;
				}
				renderer = r;
			}
		}
	}

	/** A queue entry: the bookmark it was added under and the item's metadata then. */
	static final class Item {
		final String bookmark;
		final Map<String, String> md;

		Item(String bookmark, Map<String, String> md) {
			this.bookmark = bookmark;
			this.md = md;
		}

		String uri() {
			return md.containsKey("Resource@URI") ? md.get("Resource@URI") : bookmark;
		}

		boolean image() {
			return "Image".equals(md.get("ObjectType"));
		}
	}

	final String udn;
	final Map<String, String> info;
	final LDMR2 local;
	final List<Item> queue = new ArrayList<Item>();
	private int playIndex = -1, state = STOPPED, volume = 50, delaySec = 10;
	/** The position when the state last changed, and when that was (System.currentTimeMillis). */
	private long posMs, since;
	private String status = "OK";
	/** A stop was asked of the local renderer: its next STOPPED is no item ending. */
	private boolean stopping;

	Renderer(String udn, Map<String, String> info, LDMR2 local) {
		this.udn = udn;
		this.info = info;
		this.local = local;
	}

	/** The description of a renderer of the network folder. */
	static Map<String, String> folderInfo(String udn, String name) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ObjectType", "Renderer");
		m.put("friendlyName", name);
		m.put("manufacturer", "Home network folder");
		m.put("modelName", "Folder media renderer");
		m.put("modelNumber", "1.0");
		m.put("modelDescription", "Media renderer " + name);
		m.put("UDN", udn);
		m.put("isLocalDevice", "false");
		m.put("isAppleDevice", "false");
		return m;
	}

	// ---- local renderers ---------------------------------------------------------------------

	/** LDMR2.enable(): the object becomes a renderer described by its getDeviceInfo(). */
	static int enable(LDMR2 l) {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("ObjectType", "Renderer");
		Matcher x = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(String.valueOf(l.getDeviceInfo()));
		while (x.find()) {
			info.put(x.group(1), x.group(2));
		}
		String udn = Cp.uuid("ldmr:" + info.get("modelName") + "/" + info.get("friendlyName"));
		info.put("UDN", udn);
		info.put("isLocalDevice", "true");
		synchronized (Cp.LOCK) {
			Renderer old = Cp.renderers.get(udn);
			if (old == null || old.local != l) {
				Cp.renderers.put(udn, new Renderer(udn, info, l));
				Cp.dmrEvent(16386, udn);
			}
		}
		return Cp.OK;
	}

	static int disable(LDMR2 l) {
		synchronized (Cp.LOCK) {
			Renderer r = of(l);
			if (r != null) {
				Cp.renderers.remove(r.udn);
				Cp.dmrEvent(16385, r.udn);
			}
		}
		return Cp.OK;
	}

	static Renderer of(LDMR2 l) {
		synchronized (Cp.LOCK) {
			for (Renderer r : Cp.renderers.values()) {
				if (r.local == l) {
					return r;
				}
			}
			return null;
		}
	}

	/** eventState, or eventStatus "OK": the local renderer reached that state. */
	void reached(int st) {
		boolean ended;
		synchronized (Cp.LOCK) {
			ended = st == STOPPED && state == PLAYING && !stopping;
			if (st == STOPPED) {
				stopping = false;
			}
			change(st);
		}
		if (ended) {
			Cp.post(this::advance);
		}
	}

	/** eventStatus: kept as DmrPropStatus, then DmrChangedStatus to the contexts on it. */
	void status(int st, String text) {
		synchronized (Cp.LOCK) {
			status = text;
		}
		if ("OK".equalsIgnoreCase(text)) {
			reached(st);
		}
		Cp.rendererEvent(this, st, "DmrChangedStatus");
	}

	// ---- queue -------------------------------------------------------------------------------

	/** An item of a media server by its bookmark (UDN/[container/]id). */
	static Item item(String bookmark) {
		int slash = bookmark.indexOf('/');
		if (slash < 0) {
			throw Cp.fail(Cp.BAD); // a server is no item
		}
		Server s = Cp.server(bookmark.substring(0, slash));
		File f = s.file(bookmark.substring(bookmark.lastIndexOf('/') + 1));
		if (Media.container(f)) {
			throw Cp.fail(Cp.BAD);
		}
		return new Item(bookmark, s.item(f));
	}

	/** A beamed URL: its bookmark is the URL; a file:// URL or a bare path has the file's metadata. */
	static Item beamed(String uri) {
		File f = uri.startsWith("file:") ? new File(URI.create(uri)) : uri.startsWith("/") ? new File(uri) : null;
		Map<String, String> md;
		if (f != null && f.isFile() && MediaServer.typeOf(f.getName()) >= 0) {
			md = Media.of(f);
		} else {
			md = new LinkedHashMap<String, String>();
			String name = uri.replaceAll("[?#].*", "");
			name = name.substring(name.lastIndexOf('/') + 1);
			try {
				name = URLDecoder.decode(name, "UTF-8");
			} catch (Exception e) {
				// keep it as it is
			}
			md.put("Title", name);
			Media.kind(md, name);
		}
		md.put("Resource@URI", uri);
		return new Item(uri, md);
	}

	/** Adds after the context's cursor (at 0 in an empty queue); the cursor moves to it. */
	int add(Control c, Item it) {
		synchronized (Cp.LOCK) {
			int at = queue.isEmpty() ? 0 : Math.min(c.cursor + 1, queue.size());
			queue.add(at, it);
			if (playIndex >= at) {
				playIndex++;
			}
			c.cursor = at;
			Cp.queueEvent(this, ADDED, at, remaining());
		}
		return Cp.OK;
	}

	/** Removes the item at the cursor; removing the current item stops it. */
	int remove(Control c) {
		synchronized (Cp.LOCK) {
			int at = at(c);
			if (at == playIndex) {
				if (local == null) {
					change(STOPPED);
				}
				playIndex = -1;
			} else if (at < playIndex) {
				playIndex--;
			}
			queue.remove(at);
			c.cursor = Math.max(0, Math.min(at, queue.size() - 1));
			Cp.queueEvent(this, REMOVED, at, remaining());
		}
		return Cp.OK;
	}

	/** Moves the item at the cursor to index to; the cursor follows it. */
	int move(Control c, int to) {
		synchronized (Cp.LOCK) {
			int from = at(c);
			if (to < 0 || to >= queue.size()) {
				throw Cp.fail(Cp.BAD);
			}
			queue.add(to, queue.remove(from));
			if (playIndex == from) {
				playIndex = to;
			} else if (from < playIndex && to >= playIndex) {
				playIndex--;
			} else if (from > playIndex && to <= playIndex) {
				playIndex++;
			}
			c.cursor = to;
			Cp.queueEvent(this, MOVED, to, remaining());
		}
		return Cp.OK;
	}

	int clear(Control c) {
		synchronized (Cp.LOCK) {
			if (local == null) {
				change(STOPPED);
			}
			queue.clear();
			playIndex = -1;
			c.cursor = 0;
			Cp.queueEvent(this, CLEARED, -1, 0);
		}
		return Cp.OK;
	}

	int goIndex(Control c, int i) {
		synchronized (Cp.LOCK) {
			if (i < 0 || i >= queue.size()) {
				throw Cp.fail(Cp.BAD);
			}
			c.cursor = i;
		}
		return Cp.OK;
	}

	int goBookmark(Control c, String bookmark) {
		synchronized (Cp.LOCK) {
			for (int i = 0; i < queue.size(); i++) {
				if (queue.get(i).bookmark.equalsIgnoreCase(bookmark)) {
					c.cursor = i;
					return Cp.OK;
				}
			}
		}
		throw Cp.fail(Cp.NO_OBJECT);
	}

	/** The cursor, where an item is. */
	int at(Control c) {
		synchronized (Cp.LOCK) {
			if (c.cursor >= queue.size()) {
				throw Cp.fail(Cp.INVALID_INDEX);
			}
			return c.cursor;
		}
	}

	/** The play index and how many items follow it. */
	int[] playIndex() {
		synchronized (Cp.LOCK) {
			return new int[] {playIndex, remaining()};
		}
	}

	private int remaining() {
		return playIndex < 0 ? queue.size() : queue.size() - playIndex - 1;
	}

	private Item current() {
		return playIndex >= 0 && playIndex < queue.size() ? queue.get(playIndex) : null;
	}

	// ---- transport ---------------------------------------------------------------------------

	/** Plays from the context's cursor. */
	int play(Control c) {
		return start(at(c));
	}

	/** Makes item at the current one and starts it: STOPPED (the item before), TRANSITIONING, PLAYING. */
	private int start(int at) {
		Item it;
		synchronized (Cp.LOCK) {
			if (at >= queue.size()) {
				throw Cp.fail(Cp.BAD);
			}
			if (state == PLAYING || state == PAUSED) {
				change(STOPPED);
			}
			playIndex = at;
			it = queue.get(at);
			stopping = false;
			posMs = 0;
			change(TRANSITIONING);
			if (local == null) {
				change(PLAYING);
				Cp.rendererEvent(this, PLAYING, "DmrChangedMetadata");
				return Cp.OK;
			}
		}
		int rc = local.setPlayinfo(it.uri(), Media.didl(it.md, true));
		rc = rc != Cp.OK ? rc : local.play();
		if (rc != Cp.OK) {
			synchronized (Cp.LOCK) {
				change(STOPPED);
			}
		}
		return rc;
	}

	/** After an item ended: the next one, or stopped at the end of the queue. */
	private void advance() {
		int next;
		synchronized (Cp.LOCK) {
			next = playIndex + 1 < queue.size() ? playIndex + 1 : -1;
			stopping = next < 0;
			if (next < 0 && local == null) {
				change(STOPPED);
			}
		}
		if (next >= 0) {
			start(next);
		} else if (local != null) {
			local.stop();
		}
	}

	/** On the stand-in thread: ends the current item when its time is up. */
	void tick() {
		boolean ended;
		synchronized (Cp.LOCK) {
			Item it = current();
			long end = it == null ? 0 : it.image() ? delaySec * 1000L : local == null ? Media.ms(it.md.get("Resource@Duration")) : 0;
			ended = state == PLAYING && end > 0 && position() >= end;
			if (ended && local == null) {
				change(STOPPED);
			}
		}
		if (ended) {
			advance();
		}
	}

	/** Pauses (resume false) or resumes (true), as the callers of pause_jni pass it. */
	int pause(boolean resume) {
		synchronized (Cp.LOCK) {
			if (local == null) {
				if (state == (resume ? PAUSED : PLAYING)) {
					change(resume ? PLAYING : PAUSED);
				} else if (state != (resume ? PLAYING : PAUSED)) {
					throw Cp.fail(Cp.NO_OBJECT); // 701: transition not available
				}
				return Cp.OK;
			}
		}
		return local.setPause(!resume);
	}

	int stop() {
		synchronized (Cp.LOCK) {
			stopping = true;
			if (local == null) {
				change(STOPPED);
				return Cp.OK;
			}
		}
		return local.stop();
	}

	int seek(int percent) {
		long length = length();
		if (percent < 0 || percent > 100) {
			throw Cp.fail(Cp.BAD);
		} else if (length <= 0) {
			throw Cp.fail(710); // seek mode not supported
		} else if (local != null) {
			return local.seekTime(length * percent / 100);
		}
		synchronized (Cp.LOCK) {
			posMs = length * percent / 100;
			since = System.currentTimeMillis();
		}
		return Cp.OK;
	}

	/** The current item's length: as the local renderer tells it, else its Resource@Duration; images none. */
	long length() {
		Item it;
		synchronized (Cp.LOCK) {
			it = current();
		}
		long ms = it == null || it.image() || local == null ? 0 : local.getDurationMs();
		return ms > 0 || it == null || it.image() ? ms : Media.ms(it.md.get("Resource@Duration"));
	}

	/** {play state, position ms, length ms}. */
	long[] state() {
		long st, pos;
		boolean empty;
		synchronized (Cp.LOCK) {
			st = state;
			pos = position();
			empty = queue.isEmpty();
		}
		if (local != null) {
			st = local.getPlayState();
			pos = local.getPositionMs();
		}
		return new long[] {empty && st == STOPPED ? NO_MEDIA : st, pos, length()};
	}

	private long position() {
		return state == PLAYING ? posMs + System.currentTimeMillis() - since : posMs;
	}

	int volume() {
		synchronized (Cp.LOCK) {
			if (local == null) {
				return volume;
			}
		}
		return local.getVolumePercent();
	}

	int volume(int percent) {
		if (percent < 0 || percent > 100) {
			throw Cp.fail(Cp.BAD);
		} else if (local != null) {
			return local.setVolumePercent(percent);
		}
		synchronized (Cp.LOCK) {
			volume = percent;
		}
		return Cp.OK;
	}

	/** DMRGetSlideshowDelay (seconds, as text) and DMRSetSlideshowDelay N. */
	String ioctl(String command) {
		String[] words = command.trim().split("\\s+");
		synchronized (Cp.LOCK) {
			if (words[0].equals("DMRGetSlideshowDelay")) {
				return Integer.toString(delaySec);
			} else if (words[0].equals("DMRSetSlideshowDelay") && Integer.parseInt(words[1]) > 0) {
				delaySec = Integer.parseInt(words[1]);
				return "";
			}
		}
		throw Cp.fail(Cp.BAD);
	}

	/**
	 * A value of the renderer: its description (friendlyName, isLocalDevice...), DmrPropStatus, the
	 * current item's metadata (Title, Artist, AlbumArtURI...), and a local renderer's properties.
	 */
	String extract(String key, int valueIndex) {
		String value = null;
		synchronized (Cp.LOCK) {
			Item it = current();
			if (valueIndex == 0) {
				value = key.equals("DmrPropStatus") ? status : info.get(key);
				value = value == null && it != null ? it.md.get(key) : value;
			}
		}
		value = value == null && local != null ? local.getProperty(key, valueIndex) : value;
		value = value == null && key.equals("isAppleDevice") ? "false" : value;
		if (value == null) {
			throw Cp.fail(Cp.NOT_FOUND);
		}
		return value;
	}

	/** Changes the play state (caller holds Cp.LOCK) and tells the contexts on this renderer. */
	private void change(int s) {
		if (s != state) {
			long now = System.currentTimeMillis();
			posMs = s == STOPPED ? 0 : position();
			since = now;
			state = s;
			Cp.queueEvent(this, s, playIndex, remaining());
			Cp.rendererEvent(this, s, "DmrChangedState");
		}
	}
}
