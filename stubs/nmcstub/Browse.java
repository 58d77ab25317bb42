/*
 * Part of the stand-in for the control-point library nmc-jni (see Cp): one DMS context and the
 * position model of tm_dms_cp_j's navigation calls. Level 0 lists the servers, level 1 a server's
 * top folder, each level below one container (folder or playlist) further. The context stands on
 * one entry of the current list (its index); go_directory enters it, go_parent goes back with the
 * container it left as the current entry, go_bookmark jumps to a server (level 0) or an item among
 * its siblings. The relative bookmarks .,music .,picture .,video go from the server the context is
 * on to that media type's view: level 1, the top folder with only what holds that type (Server).
 */
package nmcstub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tmsstub.MediaServer;

final class Browse {
	/** The relative bookmarks of the media types' views, by MediaServer.MUSIC, PICTURES, VIDEOS. */
	private static final List<String> VIEWS = Arrays.asList(".,music", ".,picture", ".,video");
	int level = 0;
	int index = 0;
	/** The server and the container listed, at level 1 and below. */
	private Server server;
	private File dir;
	/** The media type whose view the top folder shows, or -1: all of it. */
	private int view = -1;
	private Comparator<File> order = Server.order("");
	private List<?> list = new ArrayList<Object>();
	/** The metadata of the current entry, until the context moves or lists again. */
	private Map<String, String> memo;

	/** Lists the current level again; level 0 looks at the network when that is due. */
	private synchronized List<?> list() {
		memo = null;
		if (level == 0) {
			Cp.look();
			list = Cp.serverList();
		} else {
			list = content(live(), dir, view);
		}
		return list;
	}

	/** What a container lists; in a view, the top folder only what holds the view's type. */
	private List<File> content(Server s, File container, int type) {
		List<File> all = s.children(container, order);
		if (type < 0 || !container.equals(s.root)) {
			return all;
		}
		List<File> some = new ArrayList<File>();
		for (File f : all) {
			if (s.holds(f, type)) {
				some.add(f);
			}
		}
		return some;
	}

	private synchronized Server live() {
		if (Cp.server(server.udn) != server) {
			throw Cp.fail(Cp.GONE);
		}
		return server;
	}

	private synchronized Object current() {
		if (index >= list.size()) {
			throw Cp.fail(Cp.INVALID_INDEX);
		}
		return list.get(index);
	}

	synchronized int count() {
		return list().size();
	}

	synchronized int goIndex(int i) {
		if (i < 0 || i >= list().size()) {
			throw Cp.fail(Cp.BAD);
		}
		index = i;
		memo = null;
		return Cp.OK;
	}

	synchronized int goDirectory() {
		list();
		Object entry = current();
		if (level == 0) {
			server = (Server) entry;
			dir = server.root;
			view = -1;
		} else if (Media.container((File) entry)) {
			dir = (File) entry;
		} else {
			throw Cp.fail(Cp.BAD);
		}
		level++;
		index = 0;
		list();
		return Cp.OK;
	}

	synchronized int goParent() {
		Object left = level == 1 ? server : dir;
		if (level == 0) {
			throw Cp.fail(Cp.BAD);
		} else if (level == 1) {
			server = null;
			dir = null;
			view = -1;
		} else {
			dir = dir.getParentFile();
		}
		level--;
		index = Math.max(0, list().indexOf(left));
		return Cp.OK;
	}

	synchronized int goBookmark(String bookmark) {
		int type = VIEWS.indexOf(bookmark.toLowerCase(Locale.US));
		Server s;
		File container, f = null;
		if (type >= 0) {
			// relative: that view of the server the context is on
			s = level == 0 ? (Server) current() : live();
			container = s.root;
		} else {
			int slash = bookmark.indexOf('/');
			s = Cp.server(slash < 0 ? bookmark : bookmark.substring(0, slash));
			if (slash < 0) {
				level = 0;
				server = null;
				dir = null;
				view = -1;
				index = list().indexOf(s);
				return Cp.OK;
			}
			// UDN/[container/]item: the item (none: inside the container) in the container named
			// (none: the item's folder, or the top); a container is an object id or a view.
			String id = bookmark.substring(slash + 1);
			String in = id.substring(0, Math.max(0, id.lastIndexOf('/'))).toLowerCase(Locale.US);
			f = id.isEmpty() || id.endsWith("/") ? null : s.file(id.substring(id.lastIndexOf('/') + 1));
			type = VIEWS.indexOf(in);
			container = type >= 0 || (in.isEmpty() && f == null) ? s.root : in.isEmpty() ? f.getParentFile() : s.file(in);
		}
		List<File> entries = container == null || !Media.container(container) ? null : content(s, container, type);
		if (entries == null || (f != null && !entries.contains(f))) {
			throw Cp.fail(Cp.NO_OBJECT);
		}
		server = s;
		dir = container;
		view = type;
		level = s.depth(container) + 1;
		list = entries;
		memo = null;
		index = f == null ? 0 : entries.indexOf(f);
		return Cp.OK;
	}

	/** The current entry's bookmark, or where the context stands in an empty container. */
	synchronized String bookmark() {
		if (level == 0) {
			return index < list.size() ? ((Server) list.get(index)).udn : "";
		}
		boolean viewing = view >= 0 && dir.equals(server.root);
		String in = viewing ? VIEWS.get(view) : dir.equals(server.root) ? "" : MediaServer.idOf(dir);
		if (index >= list.size()) {
			return server.udn + "/" + (in.isEmpty() ? "" : in + "/");
		}
		// an entry of a folder is known by itself; of a playlist or a view, with its container
		File f = (File) list.get(index);
		return viewing || Media.playlist(dir) ? server.udn + "/" + in + "/" + MediaServer.idOf(f) : server.bookmark(f);
	}

	synchronized boolean isDirectory() {
		return level == 0 ? current() != null : Media.container((File) current());
	}

	synchronized String levelName() {
		return level == 0 ? "Media Servers" : level == 1 ? live().name : Media.of(dir).get("Title");
	}

	synchronized void sort(String sort) {
		order = Server.order(sort);
	}

	/**
	 * The current entry's metadata: a server's description at level 0; below, the item's own keys
	 * and the description of the server it is on (friendlyName, UDN...), also in an empty folder.
	 */
	private synchronized Map<String, String> metadata() {
		Object entry = index < list.size() ? list.get(index) : null;
		if (memo == null) {
			if (level == 0) {
				memo = ((Server) current()).device();
			} else {
				memo = live().device();
				memo.remove("ObjectType");
				memo.remove("Title");
				if (entry != null) {
					memo.putAll(server.item((File) entry));
				}
			}
		}
		return memo;
	}

	/** One value of the current entry: only index 0, as every key has one value here. */
	synchronized String extract(String key, int valueIndex) {
		String value = valueIndex == 0 ? metadata().get(key) : null;
		if (value == null) {
			throw Cp.fail(Cp.NOT_FOUND);
		}
		return value;
	}

	/** All of it as getCurrentItemMetadata parses it: a device description or a DIDL item. */
	synchronized String all() {
		Map<String, String> m = metadata();
		return level == 0 ? Media.device(m) : Media.didl(live().item((File) current()), false);
	}

	/** The current item's file, for a download. */
	synchronized File file() {
		Object entry = level == 0 ? null : current();
		if (entry == null || Media.container((File) entry)) {
			throw Cp.fail(Cp.BAD);
		}
		return (File) entry;
	}

	/** Where an upload goes: the current server's top folder at level 0, else the folder listed (a playlist's). */
	synchronized Object[] target() {
		list();
		Server s = level == 0 ? (Server) current() : live();
		File folder = level == 0 ? s.root : dir.isDirectory() ? dir : dir.getParentFile();
		if (folder == null) {
			throw Cp.fail(Cp.BAD);
		}
		return new Object[] {s, folder};
	}
}
