/*
 * Stands in for the maker's control-point library nmc-jni (the natives of com.pv.nmc.*): this is
 * its core, shared by the shadows in this package. It holds the contexts, the devices of the home
 * network and the stand-in thread that delivers every event.
 *
 * The home network is the folder named by the system property pv.network (default
 * target/network): each folder under servers/ is a media server named after it whose content is
 * that folder's tree (Server), each entry under renderers/ is a renderer (Renderer). The phone's
 * own media server is found as a device would find it: the sp:<port> line of
 * /data/data/<package>/db.info and its RPCs get_option?friendlyname and get_option?contentdir.
 * Enabled LDMR2 objects are the local renderers. The stand-in thread polls all of this every
 * 500 ms and sends detected/lost events; listings at level 0 look again when the last look is
 * older than that. Events are never delivered inside the call that caused them.
 *
 * Return codes as the callers test them: 0 success, 2 bad argument (also an unknown context),
 * 3 device gone, 9 no such value, 701 no such object, 11 after nativeExit.
 */
package nmcstub;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dms_cp_j;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

final class Cp {
	static final int OK = 0, INVALID_INDEX = 1, BAD = 2, GONE = 3, NOT_FOUND = 9, POWER_DOWN = 11,
			FAILED = 14, NO_OBJECT = 701;
	static final String VERSION = "1.0 (control-point stand-in)";
	/** Guards all state below; never held while app code runs. */
	static final Object LOCK = new Object();

	/** Carries a return code out of nested calls to run(). */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	interface Op {
		int run() throws Exception;
	}

	static final Map<Integer, Browse> dms = new HashMap<Integer, Browse>();
	static final Map<Integer, Renderer.Control> dmr = new HashMap<Integer, Renderer.Control>();
	static final Set<Integer> dmsEvents = new HashSet<Integer>(), dmrEvents = new HashSet<Integer>(),
			queueEvents = new HashSet<Integer>();
	/** Devices by UDN (their bookmark), in the order they were found. */
	static final Map<String, Server> servers = new LinkedHashMap<String, Server>();
	static final Map<String, Renderer> renderers = new LinkedHashMap<String, Renderer>();

	private static int nextDms = 1, nextDmr = tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT + 1;
	private static boolean exited = false;
	private static String mode = "Standalone";
	private static ScheduledExecutorService thread;
	static final long EVENT_DELAY_MS = 20;
	private static final Object LOOKING = new Object();
	private static volatile long lastLook = 0;
	private static String lastNetwork = null;

	private Cp() {
	}

	static Fail fail(int code) {
		return new Fail(code);
	}

	/** Runs one native call: never throws, answers 11 after nativeExit. */
	static int run(Op op) {
		synchronized (LOCK) {
			if (exited) {
				return POWER_DOWN;
			}
			start();
		}
		try {
			return op.run();
		} catch (Fail f) {
			return f.code;
		} catch (NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e) {
			return BAD;
		} catch (Throwable t) {
			t.printStackTrace();
			return FAILED;
		}
	}

	/** A fresh start of the library: nothing of an earlier start (contexts, devices, queues) stays. */
	static int init() {
		synchronized (LOCK) {
			exited = false;
			clear();
			start();
		}
		return OK;
	}

	static int exit() {
		// An NMC object of an earlier start of the app, collected by the JVM, ends nothing now.
		if (Thread.currentThread().getName().contains("Finalizer")) {
			return OK;
		}
		synchronized (LOCK) {
			exited = true;
			if (thread != null) {
				thread.shutdownNow();
				thread = null;
			}
			clear();
		}
		return OK;
	}

	private static void clear() {
		dms.clear();
		dmr.clear();
		dmsEvents.clear();
		dmrEvents.clear();
		queueEvents.clear();
		servers.clear();
		renderers.clear();
		lastLook = 0;
	}

	private static void start() {
		if (thread == null) {
			thread = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "nmc-stand-in");
				t.setDaemon(true);
				return t;
			});
			thread.scheduleWithFixedDelay(Cp::tick, 0, 200, TimeUnit.MILLISECONDS);
		}
	}

	private static void tick() {
		try {
			look();
			List<Renderer> all;
			synchronized (LOCK) {
				all = new ArrayList<Renderer>(renderers.values());
			}
			for (Renderer r : all) {
				r.tick();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// ---- contexts --------------------------------------------------------------------------

	static int newDms() {
		synchronized (LOCK) {
			dms.put(nextDms, new Browse());
			return nextDms++;
		}
	}

	static int newDmr() {
		synchronized (LOCK) {
			dmr.put(nextDmr, new Renderer.Control());
			return nextDmr++;
		}
	}

	static Browse dms(int context) {
		synchronized (LOCK) {
			Browse b = dms.get(context);
			if (b == null) {
				throw fail(BAD);
			}
			return b;
		}
	}

	static Renderer.Control dmr(int context) {
		synchronized (LOCK) {
			Renderer.Control c = dmr.get(context);
			if (c == null) {
				throw fail(BAD);
			}
			return c;
		}
	}

	/** Deletes a context of either kind; its events stop with it. */
	static int delete(Map<Integer, ?> contexts, int context) {
		synchronized (LOCK) {
			if (contexts.remove(context) == null) {
				throw fail(BAD);
			}
			dmsEvents.remove(context);
			dmrEvents.remove(context);
			queueEvents.remove(context);
			return OK;
		}
	}

	/** (Un)registers a known context for the events of one kind. */
	static int events(Map<Integer, ?> contexts, Set<Integer> registered, int context, boolean on) {
		synchronized (LOCK) {
			if (!contexts.containsKey(context)) {
				throw fail(BAD);
			}
			if (on) {
				registered.add(context);
			} else {
				registered.remove(context);
			}
			return OK;
		}
	}

	/** The ioctls callers send through a DMS context (0 stands for the library itself). */
	static String ioctl(int context, String command) {
		if (context != 0) {
			dms(context);
		}
		String[] words = command.trim().split("\\s+");
		switch (words[0]) {
			case "SetNMCMode":
				synchronized (LOCK) {
					mode = words.length > 1 ? words[1] : mode;
				}
				return "";
			case "GetNMCState":
				return mode;
			case "GetNMCVersion":
				return VERSION;
			case "SetNMCUserAgent":
			case "EnableDMSProxy":
			case "DisableDMSProxy":
				return "";
			case "SetDMSItemCache":
				Integer.parseInt(words[1]);
				return "";
			default:
				throw fail(BAD);
		}
	}

	// ---- devices ---------------------------------------------------------------------------

	static List<Server> serverList() {
		synchronized (LOCK) {
			return new ArrayList<Server>(servers.values());
		}
	}

	static List<Renderer> rendererList() {
		synchronized (LOCK) {
			return new ArrayList<Renderer>(renderers.values());
		}
	}

	/** The present server with this UDN (compared ignoring case), else 3. */
	static Server server(String udn) {
		synchronized (LOCK) {
			for (Server s : servers.values()) {
				if (s.udn.equalsIgnoreCase(udn)) {
					return s;
				}
			}
		}
		throw fail(udn.startsWith(".,") ? NO_OBJECT : GONE);
	}

	static String uuid(String name) {
		return "uuid:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Looks at the network folder and the phone's server, and sends an event for each device that
	 * came or went; only when the last look is older than 500 ms or the network setting changed.
	 */
	static void look() {
		// One look at a time: a caller finds the devices of the look in progress, once it is done.
		synchronized (LOOKING) {
			String network = System.getProperty("pv.network", "target/network");
			if (!network.equals(lastNetwork) || System.currentTimeMillis() - lastLook >= 500) {
				look(network);
				lastLook = System.currentTimeMillis();
				lastNetwork = network;
			}
		}
	}

	private static void look(String network) {
		Map<String, Server> found = new LinkedHashMap<String, Server>();
		for (File dir : entries(new File(network, "servers"))) {
			if (dir.isDirectory()) {
				Server s = new Server(uuid("dms:" + dir.getAbsolutePath()), dir.getName(), dir, false, 0, null);
				found.put(s.udn, s);
			}
		}
		Server phone = phoneServer();
		if (phone != null) {
			found.put(phone.udn, phone);
		}
		Map<String, String> players = new LinkedHashMap<String, String>();
		for (File entry : entries(new File(network, "renderers"))) {
			players.put(uuid("dmr:" + entry.getAbsolutePath()), entry.getName());
		}
		synchronized (LOCK) {
			if (exited) {
				return;
			}
			for (Server s : new ArrayList<Server>(servers.values())) {
				Server now = found.remove(s.udn);
				if (now == null) {
					servers.remove(s.udn);
					dmsEvent(2, s.udn);
				} else if (!s.name.equals(now.name) || s.port != now.port) {
					// the phone's server restarted (or renamed): it went and came back
					s.update(now);
					dmsEvent(2, s.udn);
					dmsEvent(4, s.udn);
				} else if (s.update(now)) {
					dmsEvent(1, s.udn);
				}
			}
			for (Server s : found.values()) {
				servers.put(s.udn, s);
				dmsEvent(4, s.udn);
			}
			for (Renderer r : new ArrayList<Renderer>(renderers.values())) {
				if (r.local == null && players.remove(r.udn) == null) {
					renderers.remove(r.udn);
					dmrEvent(16385, r.udn);
				}
			}
			for (Map.Entry<String, String> p : players.entrySet()) {
				renderers.put(p.getKey(), new Renderer(p.getKey(), Renderer.folderInfo(p.getKey(), p.getValue()), null));
				dmrEvent(16386, p.getKey());
			}
		}
	}

	private static List<File> entries(File dir) {
		File[] files = dir.listFiles(f -> !f.getName().startsWith("."));
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return Arrays.asList(files);
	}

	/** The phone's own media server, if its db.info names a port where it answers. */
	private static Server phoneServer() {
		String pkg = RuntimeEnvironment.getApplication() != null
				? RuntimeEnvironment.getApplication().getPackageName() : "com.pv.twonkyremote";
		File dbInfo = new File("/data/data/" + pkg + "/db.info");
		int port = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(dbInfo))) {
			for (String line = in.readLine(); line != null && port == 0; line = in.readLine()) {
				if (line.startsWith("sp:")) {
					port = Integer.parseInt(line.substring(3).trim());
				}
			}
		} catch (Exception e) {
			return null;
		}
		String rpc = "http://127.0.0.1:" + port + "/rpc/";
		String name = get(rpc + "get_option?friendlyname");
		String contentdir = get(rpc + "get_option?contentdir");
		if (port <= 0 || name == null || contentdir == null) {
			return null;
		}
		return new Server(uuid("dms:" + dbInfo.getPath()), name.trim(), null, true, port, contentdir.trim());
	}

	private static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(1000);
			if (c.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return null;
		}
	}

	// ---- events ----------------------------------------------------------------------------

	/**
	 * Runs r a moment later on the stand-in thread, as a device's event arrives after the call
	 * that caused it has returned (same delay for all, so events keep their order).
	 */
	static void post(Runnable r) {
		synchronized (LOCK) {
			if (thread != null) {
				thread.schedule(() -> {
					try {
						r.run();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}, EVENT_DELAY_MS, TimeUnit.MILLISECONDS);
			}
		}
	}

	/** DMS event (4 detected, 2 lost, 1 updated) to every registered DMS context. */
	static void dmsEvent(int type, String bookmark) {
		post(() -> {
			for (int c : registered(dmsEvents, null)) {
				try {
					tm_dms_cp_j.tm_dmscp_callback_function_j(c, type, bookmark);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/** 16386 detected / 16385 lost to every registered DMR context. */
	static void dmrEvent(int type, String bookmark) {
		rendererEvent(null, type, bookmark);
	}

	/** A play state and what changed, to the registered DMR contexts on r (all when r is null). */
	static void rendererEvent(Renderer r, int event, String what) {
		post(() -> {
			for (int c : registered(dmrEvents, r)) {
				try {
					tm_dmr_cp_j.tm_dmrcp_callback_function_j(c, event, what);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/** A play state or queue change (1001 cleared ... 1005 moved) to the queue contexts on r. */
	static void queueEvent(Renderer r, int code, int index, int remaining) {
		post(() -> {
			for (int c : registered(queueEvents, r)) {
				try {
					tm_dmr_cp_j.tm_queue_callback_function_j(c, code, index, remaining);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	private static List<Integer> registered(Set<Integer> set, Renderer on) {
		List<Integer> to = new ArrayList<Integer>();
		synchronized (LOCK) {
			for (int c : set) {
				if (on == null || (dmr.containsKey(c) && dmr.get(c).renderer == on)) {
					to.add(c);
				}
			}
		}
		Collections.sort(to);
		return to;
	}
}
