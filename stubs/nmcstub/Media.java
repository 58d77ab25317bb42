/*
 * Part of the stand-in for the control-point library nmc-jni (see Cp): the metadata a media
 * server computes from a file, under the names the callers read (NMC.BROWSE_COLUMN_NAMES,
 * Resource@..., AlbumArtURI), and the DIDL-Lite text it gives renderers and getCurrentItemMetadata.
 * A playlist file (.m3u, .wpl) is a container (PlaylistDirectory) of the entries it names.
 * Kinds and MIME types by extension come from the phone-server stand-in (tmsstub.MediaServer),
 * durations from the file header as hoststub.MediaInfoFromFile reads them (WAV, MP4/3GP).
 */
package nmcstub;

import hoststub.MediaInfoFromFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tmsstub.MediaServer;

final class Media {
	static final String[] TYPES = {"Audio", "Image", "Video"};
	private static final String[] CLASSES = {"object.item.audioItem.musicTrack", "object.item.imageItem.photo",
			"object.item.videoItem.movie"};
	/** Computed metadata by path, kept while the file's size and time stay the same. */
	private static final Map<String, Object[]> cache = new HashMap<String, Object[]>();

	private Media() {
	}

	/** Server-independent metadata of a media file or folder (no ids, no URIs). */
	static Map<String, String> of(File f) {
		String stamp = f.length() + "/" + f.lastModified();
		synchronized (cache) {
			Object[] hit = cache.get(f.getPath());
			if (hit != null && hit[0].equals(stamp)) {
				return new LinkedHashMap<String, String>((Map<String, String>) hit[1]);
			}
		}
		Map<String, String> m = compute(f);
		synchronized (cache) {
			cache.put(f.getPath(), new Object[] {stamp, m});
		}
		return new LinkedHashMap<String, String>(m);
	}

	private static Map<String, String> compute(File f) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String name = f.getName();
		if (f.isDirectory()) {
			m.put("ObjectType", "Directory");
			m.put("ObjectClass", "object.container.storageFolder");
			m.put("Title", name);
		} else if (playlist(f)) {
			m.put("ObjectType", "PlaylistDirectory");
			m.put("ObjectClass", "object.container.playlistContainer");
			m.put("Title", name.substring(0, name.lastIndexOf('.')));
		} else {
			int type = kind(m, name);
			m.put("Title", name.substring(0, name.lastIndexOf('.')));
			m.put("Resource@Size", Long.toString(f.length()));
			byte[] head = MediaInfoFromFile.read(f.getPath());
			if (head != null && type == 1) {
				put(m, "Resource@Resolution", resolution(head));
			} else if (head != null && MediaInfoFromFile.durationMs(head) >= 0) {
				m.put("Resource@Duration", time(MediaInfoFromFile.durationMs(head)));
			}
			if (type == 0) {
				id3v1(f, m);
			}
		}
		m.put("Date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(f.lastModified())));
		return m;
	}

	/** A playlist file (.m3u, .wpl): a container of the media files it names. */
	static boolean playlist(File f) {
		return f.isFile() && f.getName().toLowerCase(Locale.US).matches(".+\\.(m3u|wpl)");
	}

	/** A folder or a playlist. */
	static boolean container(File f) {
		return f.isDirectory() || playlist(f);
	}

	/** What a playlist names, as written: an .m3u's lines but comments, a .wpl's media src attributes. */
	static List<String> sources(File list) {
		List<String> out = new ArrayList<String>();
		try {
			if (list.getName().toLowerCase(Locale.US).endsWith(".wpl")) {
				NodeList media = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(list)
						.getElementsByTagName("media");
				for (int i = 0; i < media.getLength(); i++) {
					out.add(((Element) media.item(i)).getAttribute("src"));
				}
			} else {
				for (String line : new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).split("\n")) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						out.add(line);
					}
				}
			}
		} catch (Exception e) {
			// an unreadable playlist names nothing
		}
		return out;
	}

	/** The kind of a media file by its name's extension (0 audio, 1 image, 2 video, -1 none), with its keys. */
	static int kind(Map<String, String> m, String name) {
		int type = MediaServer.typeOf(name);
		if (type >= 0) {
			m.put("ObjectType", TYPES[type]);
			m.put("ObjectClass", CLASSES[type]);
			m.put("Resource.Count", "1");
			m.put("Resource@MediaType", TYPES[type]);
			m.put("Resource@ProtocolInfo", "http-get:*:" + MediaServer.mimeOf(name) + ":*");
		}
		return type;
	}

	/** Width x height from a PNG, GIF, BMP or JPEG header, or null. */
	static String resolution(byte[] b) {
		ByteBuffer be = ByteBuffer.wrap(b), le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		if (b.length >= 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return be.getInt(16) + "x" + be.getInt(20);
		} else if (b.length >= 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return le.getShort(6) + "x" + le.getShort(8);
		} else if (b.length >= 26 && b[0] == 'B' && b[1] == 'M') {
			return le.getInt(18) + "x" + Math.abs(le.getInt(22));
		}
		// JPEG: walk the segments to the first start-of-frame (C0..CF but C4, C8, CC)
		for (int p = 2; b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && p + 9 <= b.length
				&& (b[p] & 0xff) == 0xff; p += 2 + (be.getShort(p + 2) & 0xffff)) {
			int marker = b[p + 1] & 0xff;
			if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
				return (be.getShort(p + 7) & 0xffff) + "x" + (be.getShort(p + 5) & 0xffff);
			}
		}
		return null;
	}

	/** Title, artist and album of an ID3v1 tag (the last 128 bytes, "TAG"...), where there is one. */
	private static void id3v1(File f, Map<String, String> m) {
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			if (in.length() < 128) {
				return;
			}
			byte[] tag = new byte[128];
			in.seek(in.length() - 128);
			in.readFully(tag);
			if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
				put(m, "Title", field(tag, 3));
				put(m, "Artist", field(tag, 33));
				put(m, "Album", field(tag, 63));
			}
		} catch (Exception e) {
			// no tag
		}
	}

	private static String field(byte[] tag, int at) {
		String s = new String(tag, at, 30, StandardCharsets.ISO_8859_1);
		int nul = s.indexOf('\0');
		s = (nul >= 0 ? s.substring(0, nul) : s).trim();
		return s.isEmpty() ? null : s;
	}

	static void put(Map<String, String> m, String key, String value) {
		if (value != null) {
			m.put(key, value);
		}
	}

	/** A cover image in the folder: folder, cover, front or albumart*, as JPEG or PNG. */
	static File art(File dir) {
		File[] files = dir == null ? null : dir.listFiles(f -> f.getName().toLowerCase(Locale.US)
				.matches("(folder|cover|front|albumart.*)\\.(jpe?g|png)"));
		return files == null || files.length == 0 ? null : files[0];
	}

	/** h:mm:ss, as Resource@Duration and the renderer's positions are written. */
	static String time(long ms) {
		long s = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** The milliseconds of an h:mm:ss[.fff] text, or 0. */
	static long ms(String time) {
		long ms = 0;
		try {
			for (String part : time.split(":")) {
				ms = ms * 60 + (long) (Double.parseDouble(part) * 1000);
			}
		} catch (Exception e) {
			return 0;
		}
		return ms;
	}

	/**
	 * DIDL-Lite of one item or container: a whole document (with its namespaces) for renderers, or
	 * the bare item for getCurrentItemMetadata, which wraps it in an element declaring dc and upnp.
	 */
	static String didl(Map<String, String> m, boolean document) {
		String kind = String.valueOf(m.get("ObjectType")).endsWith("Directory") ? "container" : "item";
		StringBuilder s = new StringBuilder();
		if (document) {
			s.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
					+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
					+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		}
		s.append('<').append(kind).append(attr("id", m.get("Object@id"))).append(attr("parentID", m.get("Object@parentID")))
				.append(" restricted=\"1\">");
		element(s, "dc:title", m.get("Title"));
		element(s, "upnp:class", m.get("ObjectClass"));
		element(s, "upnp:artist", m.get("Artist"));
		element(s, "upnp:album", m.get("Album"));
		element(s, "dc:date", m.get("Date"));
		element(s, "upnp:albumArtURI", m.get("AlbumArtURI"));
		if (m.containsKey("Resource@URI")) {
			s.append("<res").append(attr("protocolInfo", m.get("Resource@ProtocolInfo")))
					.append(attr("size", m.get("Resource@Size"))).append(attr("duration", m.get("Resource@Duration")))
					.append(attr("resolution", m.get("Resource@Resolution"))).append('>')
					.append(escape(m.get("Resource@URI"))).append("</res>");
		}
		s.append("</").append(kind).append('>');
		return document ? s.append("</DIDL-Lite>").toString() : s.toString();
	}

	/** A device description run: <friendlyName>..</friendlyName><manufacturer>..</manufacturer>... */
	static String device(Map<String, String> m) {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (!e.getKey().equals("ObjectType") && !e.getKey().equals("Title")) {
				element(s, e.getKey(), e.getValue());
			}
		}
		return s.toString();
	}

	private static void element(StringBuilder s, String name, String value) {
		if (value != null) {
			s.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
		}
	}

	private static String attr(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + escape(value) + "\"";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
