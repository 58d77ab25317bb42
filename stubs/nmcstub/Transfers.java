/*
 * Part of the stand-in for the control-point library nmc-jni (see Cp): the transfers, each on its
 * own thread, which begins a moment after the call that started it has returned, as a transfer's
 * first bytes come after its connection. A download streams bytes to downloadCallback in chunks of
 * at most 8192, then an empty array (null only on a read error), and stops when the listener
 * answers false. An upload pulls uploadCallback(buffer) until it answers 0 and stores what came as
 * a file of the server, which then reports itself updated (event 1). A queue export streams the
 * queue as a WPL playlist.
 */
package nmcstub;

import android.webkit.MimeTypeMap;

import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

final class Transfers {
	static final int CHUNK = 8192;

	private Transfers() {
	}

	static void download(File f, tm_nmc_downloadListenerInterface listener) throws IOException {
		stream(new FileInputStream(f), listener);
	}

	/** The queue as a WPL playlist, as the renderer's export gives it. */
	static void export(String title, List<Renderer.Item> items, tm_nmc_downloadListenerInterface listener) {
		StringBuilder s = new StringBuilder("<?wpl version=\"1.0\"?>\n<smil>\n<head>\n<title>")
				.append(Media.escape(title)).append("</title>\n</head>\n<body>\n<seq>\n");
		for (Renderer.Item it : items) {
			s.append("<media src=\"").append(Media.escape(it.uri())).append("\"/>\n");
		}
		s.append("</seq>\n</body>\n</smil>\n");
		stream(new ByteArrayInputStream(s.toString().getBytes(StandardCharsets.UTF_8)), listener);
	}

	private static void stream(InputStream in, tm_nmc_downloadListenerInterface listener) {
		thread(() -> {
			try (InputStream from = in) {
				byte[] buf = new byte[CHUNK];
				for (int n; (n = from.read(buf)) > 0;) {
					if (!listener.downloadCallback(Arrays.copyOf(buf, n))) {
						return;
					}
				}
				listener.downloadCallback(new byte[0]);
			} catch (IOException e) {
				listener.downloadCallback(null);
			}
		});
	}

	/**
	 * Stores what the listener gives as name in the server's folder; a file named by title gets the
	 * extension of the MIME type of its protocol info (http-get:*:audio/mpeg:* gives .mp3).
	 */
	static File upload(Server server, File folder, String title, String protocolInfo, tm_nmc_uploadListenerInterface listener) {
		String name = title.replaceAll("[/\\\\]", "_");
		if (protocolInfo != null) {
			String[] parts = protocolInfo.split(":");
			String mime = parts.length > 2 ? parts[2] : "";
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
			name += "." + (ext != null ? ext : mime.substring(mime.indexOf('/') + 1));
		}
		File target = new File(folder, name);
		thread(() -> {
			long size = 0;
			try (OutputStream out = new FileOutputStream(target)) {
				byte[] buf = new byte[CHUNK];
				for (int n; (n = listener.uploadCallback(buf)) > 0; size += n) {
					out.write(buf, 0, Math.min(n, buf.length));
				}
			} catch (IOException e) {
				size = 0;
			}
			if (size == 0) {
				target.delete();
			} else {
				Cp.dmsEvent(1, server.udn);
			}
		});
		return target;
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(Cp.EVENT_DELAY_MS);
				r.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, "nmc-transfer");
		t.setDaemon(true);
		t.start();
	}
}
