/*
 * Part of the stand-in for the control-point library nmc-jni (see Cp): one media server on the
 * home network. A folder server's content is its folder's tree (media files by extension), served
 * over HTTP on 127.0.0.1 (one port for all folder servers, as tmsstub serves its items); the phone's
 * own server's content is its shared folder as its contentdir flags allow, with the object ids and
 * http://127.0.0.1:<port>/ URIs that its program (tmsstub) answers for.
 * Bookmarks: a server is its UDN; an item is UDN/<object id>; the inside of a container with no
 * item to stand on is UDN/ (the top) or UDN/<container id>/. A playlist file is a container of the
 * media files it names; they, and the entries of a media type's view (.,music .,picture .,video:
 * the top folder with only what holds that type), are UDN/<container id or view>/<object id>.
 * A folder server's description may be set in its folder's .device file (Java properties:
 * manufacturer, modelName, modelNumber, modelDescription).
 */
package nmcstub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import tmsstub.MediaServer;

final class Server {
	final String udn;
	final boolean local;
	String name;
	/** Serves the folder servers' media files, from the first URI given out. */
	private static HttpServer http;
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
		if (!local) {
			Properties declared = new Properties();
			try (InputStream in = new FileInputStream(new File(root, ".device"))) {
				declared.load(in);
			} catch (IOException e) {
				// none declared
			}
			for (String key : new String[] {"manufacturer", "modelName", "modelNumber", "modelDescription"}) {
				Media.put(m, key, declared.getProperty(key));
			}
		}
		return m;
	}

	boolean offers(File f) {
		if (f.getName().startsWith(".")) {
			return false;
		} else if (Media.container(f)) {
			return true;
		}
		return local ? MediaServer.isShared(contentdir, f) : MediaServer.typeOf(f.getName()) >= 0;
	}

	/** The folder's content in the given order (default: folders first, then by name); a playlist's in its own. */
	List<File> children(File dir, Comparator<File> order) {
		if (dir != null && Media.playlist(dir)) {
			return entries(dir);
		}
		File[] files = dir == null ? null : dir.listFiles(this::offers);
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files, order);
		return Arrays.asList(files);
	}

	/** The media files of this server that a playlist names, in its order. */
	private List<File> entries(File list) {
		List<File> out = new ArrayList<File>();
		for (String src : Media.sources(list)) {
			File f = named(list, src);
			if (f != null && f.isFile() && !Media.playlist(f) && offers(f) && depth(f) > 0) {
				out.add(f);
			}
		}
		return out;
	}

	/** The file a playlist entry names, resolved as written: a file: URI, this server's URL, or a path (relative to the playlist). */
	private File named(File list, String src) {
		String disk = "http://127.0.0.1:" + diskPort() + "/disk/";
		try {
			if (src.startsWith("file:")) {
				return new File(URI.create(src)).toPath().normalize().toFile();
			} else if (src.startsWith(disk) && src.lastIndexOf('.') > disk.length()) {
				String path = MediaServer.pathOf(src.substring(disk.length(), src.lastIndexOf('.')));
				return path == null ? null : new File(path);
			}
			File f = new File(src.replace('\\', '/'));
			return (f.isAbsolute() ? f : new File(list.getParentFile(), f.getPath())).toPath().normalize().toFile();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Whether f is a media file of the type (MediaServer.MUSIC...) or a container holding one. */
	boolean holds(File f, int type) {
		if (!Media.container(f)) {
			return MediaServer.typeOf(f.getName()) == type;
		}
		for (File child : children(f, order(""))) {
			if (holds(child, type)) {
				return true;
			}
		}
		return false;
	}

	String uri(File f) {
		return MediaServer.contentUrl(diskPort(), f);
	}

	/** The port that serves this server's media: the phone's server's own, or the folder servers'. */
	private int diskPort() {
		return local ? port : folderPort();
	}

	/** The folder servers' port, their HTTP server started with the first URI given out. */
	private static synchronized int folderPort() {
		try {
			http = http != null ? http : MediaServer.serve(Server::offered, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return http.getAddress().getPort();
	}

	/** The media file of that id that a folder server of the network offers now, else null. */
	private static File offered(String id) {
		for (Server s : Cp.serverList()) {
			try {
				File f = s.local ? null : s.file(id);
				if (f != null && f.isFile()) {
					return f;
				}
			} catch (Cp.Fail e) {
				// not this server's
			}
		}
		return null;
	}

	/** All metadata of a file or folder of this server. */
	Map<String, String> item(File f) {
		Map<String, String> m = Media.of(f);
		File parent = f.getParentFile();
		m.put("Object@id", MediaServer.idOf(f));
		m.put("Object@parentID", parent.equals(root) ? "0" : MediaServer.idOf(parent));
		if (!Media.container(f)) {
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

	/** The sort option: "+Key,-Key" over metadata keys, then containers first and by name. */
	static Comparator<File> order(String sort) {
		Comparator<File> order = (a, b) -> Media.container(a) != Media.container(b) ? (Media.container(a) ? -1 : 1)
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
