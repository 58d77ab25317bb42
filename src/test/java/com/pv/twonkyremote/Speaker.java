package com.pv.twonkyremote;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * An AirTunes/AirPlay speaker on this machine: a service announced with its own JmDNS on the
 * loopback address (the app's wifi address in AppHarness), and the port it names listening for
 * the player's connections, counting the bytes streamed to it. Create it early: its JmDNS then has
 * settled before the service is announced.
 */
public class Speaker {
	public static final String AIRTUNES = "_raop._tcp.local.";
	public static final String AIRPLAY = "_airplay._tcp.local.";

	/** The DIDL-Lite of a track titled Tone, as a control point sends it with the track's URI. */
	public static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
			+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
			+ "<item id=\"1\"><dc:title>Tone</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>";

	public final ServerSocket socket;
	public final List<Socket> connections = new ArrayList<Socket>();
	public volatile long bytesReceived;
	private final JmDNS mdns;
	private ServiceInfo info;

	public Speaker() throws IOException {
		socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		mdns = JmDNS.create(InetAddress.getLoopbackAddress(), "speaker");
		Thread t = new Thread("speaker") {
			@Override public void run() {
				try {
					while (true) {
						final Socket s = socket.accept();
						synchronized (connections) {
							connections.add(s);
						}
						new Thread("speaker-in") {
							@Override public void run() {
								byte[] buf = new byte[8192];
								int n;
								try {
									InputStream in = s.getInputStream();
									while ((n = in.read(buf)) > 0) bytesReceived += n;
								} catch (IOException e) {
									// the speaker hung up
								}
							}
						}.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Announces the service type (AIRTUNES or AIRPLAY) under name, TXT deviceid and the model (am, or model for AirPlay). */
	public void announce(final String type, String name, String deviceid, String model) {
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("deviceid", deviceid);
		txt.put(AIRTUNES.equals(type) ? "am" : "model", model);
		info = ServiceInfo.create(type, name, socket.getLocalPort(), 0, 0, txt);
		// registering blocks until the service is announced; the app's looper runs meanwhile
		new Thread("speaker-announce") {
			@Override public void run() {
				try {
					mdns.registerService(info);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}.start();
	}

	/** The service goes away, as when the speaker is switched off. */
	public void withdraw() {
		new Thread("speaker-withdraw") {
			@Override public void run() {
				mdns.unregisterService(info);
			}
		}.start();
	}

	/** Hangs up on every connection, as a speaker that lost the stream. */
	public void hangUp() throws IOException {
		synchronized (connections) {
			for (Socket s : connections) s.close();
			connections.clear();
		}
	}

	public void close() throws IOException {
		hangUp();
		socket.close();
		mdns.close();
	}

	/** A silent 8-bit mono WAV of the given seconds at 8 kHz. */
	public static File wav(File f, int seconds) throws Exception {
		f.getParentFile().mkdirs();
		int rate = 8000, n = rate * seconds;
		DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
		o.writeBytes("RIFF");
		o.writeInt(Integer.reverseBytes(36 + n));
		o.writeBytes("WAVEfmt ");
		o.writeInt(Integer.reverseBytes(16));
		o.writeShort(Short.reverseBytes((short) 1)); // PCM
		o.writeShort(Short.reverseBytes((short) 1)); // mono
		o.writeInt(Integer.reverseBytes(rate));
		o.writeInt(Integer.reverseBytes(rate)); // bytes per second
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 8));
		o.writeBytes("data");
		o.writeInt(Integer.reverseBytes(n));
		o.write(new byte[n]);
		o.close();
		return f;
	}
}
