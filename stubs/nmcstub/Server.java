/*
 * Part of the stand-in for the control-point library nmc-jni (see Cp): one media server on the
 * home network. A folder server's content is its folder's tree (media files by extension, URIs
 * file://...); the phone's own server's content is its shared folder as its contentdir flags allow,
 * with the object ids and http://127.0.0.1:<port>/ URIs that its program (tmsstub) answers for.
 * Bookmarks: a server is its UDN; an item is UDN/<object id>; the inside of a container with no
 * item to stand on is UDN/ (the top) or UDN/<container id>/.
 */
package nmcstub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tmsstub.MediaServer;

final class Server {
	final String udn;
	final boolean local;
	String name;
	/** Null for the phone's server while it shares nothing. */
	File root;
	int port;
	String contentdir;

	Server(String udn, String name, File root, boolean local, int port, String contentdir) {
		this.udn = udn;
		this.name = name;
		this.local = local;
		this.port = port;
		this.contentdir = contentdir;
		// The phone's server shares the folder of its (first) contentdir entry, "+X|/sdcard".
		if (local) {
			root = contentdir.indexOf('|') == 2 ? new File(contentdir.split(",")[0].substring(3)) : null;
		}
		this.root = root == null ? null : root.getAbsoluteFile();
	}

	/** Takes what a newer look found; true when what it shares changed. */
	boolean update(Server now) {
		boolean changed = !String.valueOf(contentdir).equals(String.valueOf(now.contentdir));
		name = now.name;
		root = now.root;
		port = now.port;
		contentdir = now.contentdir;
		return changed;
	}

	/** The device description keys of NMC.DEVICE_COLUMN_NAMES and the devices' own. */
	Map<String, String> device() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ObjectType", "Server");
		m.put("Title", name);
		m.put("friendlyName", name);
		m.put("manufacturer", local ? "This phone" : "Home network folder");
		m.put("modelName", local ? "Phone media server" : "Folder media server");
		m.put("modelNumber", "1.0");
		m.put("modelDescription", "Media server serving " + (root != null ? root.getPath() : "nothing"));
		m.put("UDN", udn);
		m.put("isLocalDevice", Boolean.toString(local));
		m.put("isAppleDevice", "false");
		m.put("isProxyServer", "false");
		return m;
	}

	boolean offers(File f) {
		if (f.getName().startsWith(".")) {
			return false;
		} else if (f.isDirectory()) {
			return true;
		}
		return local ? MediaServer.isShared(contentdir, f) : MediaServer.typeOf(f.getName()) >= 0;
	}

	/** The folder's content in the given order (default: folders first, then by name). */
	List<File> children(File dir, Comparator<File> order) {
		File[] files = dir == null ? null : dir.listFiles(this::offers);
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files, order);
		return Arrays.asList(files);
	}

	String uri(File f) {
		return local ? MediaServer.contentUrl(port, f) : f.toURI().toString();
	}

	/** All metadata of a file or folder of this server. */
	Map<String, String> item(File f) {
		Map<String, String> m = Media.of(f);
		File parent = f.getParentFile();
		m.put("Object@id", MediaServer.idOf(f));
		m.put("Object@parentID", parent.equals(root) ? "0" : MediaServer.idOf(parent));
		if (!f.isDirectory()) {
			m.put("Resource@URI", uri(f));
			if ("Audio".equals(m.get("ObjectType")) && !m.containsKey("Album") && !parent.equals(root)) {
				// root/Artist/Album/track: the folders name the album and its artist
				m.put("Album", parent.getName());
				if (!parent.getParentFile().equals(root)) {
					m.put("Artist", parent.getParentFile().getName());
				}
			}
		}
		File art = Media.art(f.isDirectory() ? f : parent);
		if (art != null && !"Image".equals(m.get("ObjectType"))) {
			m.put("AlbumArtURI", uri(art));
		}
		return m;
	}

	/** The file an object id names, if this server offers it; else 701. */
	File file(String id) {
		String path = MediaServer.pathOf(id.toLowerCase(Locale.US));
		if (path != null && root != null) {
			File f = new File(path);
			if (f.exists() && offers(f) && depth(f) > 0) {
				return f;
			}
		}
		throw Cp.fail(Cp.NO_OBJECT);
	}

	/** How far below the root f lies (its children: 1), or -1 when it isn't below it. */
	int depth(File f) {
		int d = 0;
		for (File p = f; p != null; p = p.getParentFile(), d++) {
			if (p.equals(root)) {
				return d;
			}
		}
		return -1;
	}

	String bookmark(File f) {
		return udn + "/" + MediaServer.idOf(f);
	}

	/** The sort option: "+Key,-Key" over metadata keys, then folders first and by name. */
	static Comparator<File> order(String sort) {
		Comparator<File> order = (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareToIgnoreCase(b.getName());
		String[] keys = sort == null ? new String[0] : sort.split(",");
		for (int i = keys.length - 1; i >= 0; i--) {
			String key = keys[i].trim();
			if (key.length() > 1) {
				int sign = key.charAt(0) == '-' ? -1 : 1;
				String k = key.charAt(0) == '-' || key.charAt(0) == '+' ? key.substring(1) : key;
				Comparator<File> then = order;
				order = (a, b) -> {
					String x = Media.of(a).get(k), y = Media.of(b).get(k);
					int c = x == null ? (y == null ? 0 : 1) : y == null ? -1 : sign * x.compareToIgnoreCase(y);
					return c != 0 ? c : then.compare(a, b);
				};
			}
		}
		return order;
	}
}
