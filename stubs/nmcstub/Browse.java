/*
 * Part of the stand-in for the control-point library nmc-jni (see Cp): one DMS context and the
 * position model of tm_dms_cp_j's navigation calls. Level 0 lists the servers, level 1 a server's
 * top folder, each level below one folder further. The context stands on one entry of the current
 * list (its index); go_directory enters it, go_parent goes back with the container it left as the
 * current entry, go_bookmark jumps to a server (level 0) or an item among its siblings.
 */
package nmcstub;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import tmsstub.MediaServer;

final class Browse {
	int level = 0;
	int index = 0;
	/** The server and the folder listed, at level 1 and below. */
	private Server server;
	private File dir;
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
			list = live().children(dir, order);
		}
		return list;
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
		} else if (((File) entry).isDirectory()) {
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
		} else {
			dir = dir.getParentFile();
		}
		level--;
		index = Math.max(0, list().indexOf(left));
		return Cp.OK;
	}

	synchronized int goBookmark(String bookmark) {
		int slash = bookmark.indexOf('/');
		Server s = Cp.server(slash < 0 ? bookmark : bookmark.substring(0, slash));
		if (slash < 0) {
			level = 0;
			server = null;
			dir = null;
			index = list().indexOf(s);
			return Cp.OK;
		}
		String id = bookmark.substring(slash + 1);
		boolean inside = id.isEmpty() || id.endsWith("/");
		File f = id.isEmpty() ? s.root : s.file(id.replace("/", ""));
		if (f == null || (inside && !f.isDirectory())) {
			throw Cp.fail(Cp.NO_OBJECT);
		}
		server = s;
		dir = inside ? f : f.getParentFile();
		level = s.depth(dir) + 1;
		index = inside ? 0 : list().indexOf(f);
		return Cp.OK;
	}

	/** The current entry's bookmark, or where the context stands in an empty container. */
	synchronized String bookmark() {
		if (index < list.size()) {
			return level == 0 ? ((Server) list.get(index)).udn : server.bookmark((File) list.get(index));
		} else if (level == 0) {
			return "";
		}
		return server.udn + "/" + (dir.equals(server.root) ? "" : MediaServer.idOf(dir) + "/");
	}

	synchronized boolean isDirectory() {
		return level == 0 ? current() != null : ((File) current()).isDirectory();
	}

	synchronized String levelName() {
		return level == 0 ? "Media Servers" : level == 1 ? live().name : dir.getName();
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
		if (entry == null || ((File) entry).isDirectory()) {
			throw Cp.fail(Cp.BAD);
		}
		return (File) entry;
	}

	/** Where an upload goes: the current server's top folder at level 0, else the folder listed. */
	synchronized Object[] target() {
		list();
		Server s = level == 0 ? (Server) current() : live();
		File folder = level == 0 ? s.root : dir;
		if (folder == null) {
			throw Cp.fail(Cp.BAD);
		}
		return new Object[] {s, folder};
	}
}
