/*
 * Simulates PVPlayer's natives inside the JVM: each @Implementation method checks the state under
 * the shadow's lock, changes it and queues events with post. The daemon thread that instantiate
 * starts wakes every tick, or sooner on a post. It then streams the bytes now due to the clients,
 * drops lost clients and delivers the queued events outside the lock. instantiate must run first,
 * because it starts that thread and keeps the weak reference that events are sent with. After
 * shutdown, or once that reference is cleared, the thread delivers what is still queued and ends.
 */
package pvplayerstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the natives of com.pv.pvplayerservice.PVPlayer (the libraries "airtunes" and
 * "pvplayerservice", which can't be had here). It keeps the state of a player that streams one
 * data source to its clients and plays no sound: a client is a TCP connection to the speaker's
 * host and port, and while playing the source's bytes go to every client at the pace of playback
 * (what a client can't take at once is dropped, as with real-time audio). The duration is read from
 * the source where it tells it: a WAV header, the first frame of a constant-rate MP3, or the
 * audio format given by setParameter. Events go to PVPlayer.notify(weakRef, what, extra) from the
 * player's own thread, never inside the call that caused them: 4 position (ms), 5 seek complete,
 * 6 playback complete, 100 info (a client connected, extra its id), 101 duration (ms), -100 error,
 * -1100 client lost (extra its id). Calls in the wrong state throw IllegalStateException, bad
 * arguments IllegalArgumentException, a source that can't be read IOException.
 */
@Implements(className = "com.pv.pvplayerservice.PVPlayer", isInAndroidSdk = false)
public class ShadowPVPlayer {
    private static final int POSITION = 4, SEEK_COMPLETE = 5, PLAYBACK_COMPLETE = 6;
    private static final int INFO = 100, DURATION = 101, ERROR = -100, CLIENT_LOST = -1100;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final long TICK_MS = 100, POSITION_EVERY_MS = 250;
    /** Bytes a tick sends when the source tells no rate. */
    private static final int UNKNOWN_RATE_CHUNK = 4096;

    enum State { IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, END }

    /** A speaker the stream goes to. */
    public static class Client {
        public final int id;
        public final String host;
        public final int port;
        public final int protocol;
        public volatile int volume = -1;
        public volatile long bytesSent;
        SocketChannel channel;

        Client(int id, String host, int port, int protocol) {
            this.id = id;
            this.host = host;
            this.port = port;
            this.protocol = protocol;
        }
    }

    @RealObject private Object realPlayer;

    private Class<?> playerClass;
    private Object weakRef;
    private State state = State.IDLE;
    private String localHost;
    private String path, artist, title, album;
    private final Map<Integer, Integer> audioFormat = new HashMap<Integer, Integer>();
    private final Map<Integer, Client> clients = new HashMap<Integer, Client>();
    private int nextClientId = 1;
    private final ArrayList<int[]> events = new ArrayList<int[]>();

    private InputStream source;
    private long contentLength = -1, dataOffset, byteRate, durationMs, sentBytes;
    private long basePositionMs, startedAtNanos, lastPositionEventMs;
    private Thread worker;

    @Implementation
    protected synchronized void instantiate(Object host) {
        weakRef = host;
        // Only the class is kept, so a player nobody holds any more can be collected; its
        // thread then ends.
        playerClass = realPlayer.getClass();
        realPlayer = null;
        worker = new Thread("PVPlayer-stub") {
            @Override public void run() {
                loop();
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    @Implementation
    protected synchronized void setLocalHost(String host) {
        if (!isIPv4(host)) throw new IllegalArgumentException("not an IPv4 address: " + host);
        localHost = host;
    }

    @Implementation
    protected synchronized void nativesetDataSource(String aPath, String aArtist, String aTitle,
            String aAlbum, byte[] coverArtData) {
        checkState(State.IDLE);
        if (aPath == null || aPath.length() == 0) throw new IllegalArgumentException("no path");
        path = aPath;
        artist = aArtist;
        title = aTitle;
        album = aAlbum;
        state = State.INITIALIZED;
    }

    @Implementation
    protected synchronized void nativeprepare() throws IOException {
        checkState(State.INITIALIZED, State.STOPPED);
        openSource(0);
        state = State.PREPARED;
        if (durationMs > 0) post(DURATION, (int) durationMs);
    }

    @Implementation
    protected synchronized void nativestart() throws IOException {
        checkState(State.PREPARED, State.PAUSED, State.STARTED, State.COMPLETED);
        if (state == State.COMPLETED) openSource(0);
        if (state != State.STARTED) {
            startedAtNanos = System.nanoTime();
            state = State.STARTED;
        }
    }

    @Implementation
    protected synchronized void nativepause() {
        checkState(State.STARTED, State.PAUSED);
        basePositionMs = position();
        state = State.PAUSED;
    }

    @Implementation
    protected synchronized void nativestop() {
        checkState(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED);
        closeSource();
        basePositionMs = 0;
        state = State.STOPPED;
    }

    @Implementation
    protected synchronized void nativereset() {
        checkNotEnded();
        closeSource();
        path = artist = title = album = null;
        basePositionMs = durationMs = 0;
        state = State.IDLE;
    }

    @Implementation
    protected synchronized void nativeseek(int seekTime) throws IOException {
        checkState(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED);
        long ms = Math.max(0, durationMs > 0 ? Math.min(seekTime, durationMs) : seekTime);
        openSource(ms);
        if (state == State.COMPLETED) state = State.PAUSED;
        startedAtNanos = System.nanoTime();
        post(SEEK_COMPLETE, 0);
    }

    @Implementation
    protected synchronized void shutdown() {
        if (state == State.END) return;
        closeSource();
        for (Client c : clients.values()) close(c);
        clients.clear();
        state = State.END;
        notifyAll();
    }

    /** Keys 1 sampling frequency, 2 channels, 3 bits per sample: the format of a source without a header. */
    @Implementation
    protected synchronized void setParameter(int key, int value) {
        checkNotEnded();
        if (key < 1 || key > 3 || value <= 0) throw new IllegalArgumentException(key + "=" + value);
        audioFormat.put(key, value);
    }

    /** Protocols: 0 AirTunes, 1 AirTunes encrypted, 2 AirPlay. Returns the client's id. */
    @Implementation
    protected int addClient(String host, int port, int protocol) {
        Client c;
        synchronized (this) {
            checkNotEnded();
            if (!isIPv4(host) || port <= 0 || port > 65535 || protocol < 0 || protocol > 2) {
                throw new IllegalArgumentException(host + ":" + port + " protocol " + protocol);
            }
            c = new Client(nextClientId++, host, port, protocol);
        }
        SocketChannel ch = null;
        try {
            ch = SocketChannel.open();
            ch.socket().connect(new InetSocketAddress(host, port), 2000);
            ch.configureBlocking(false);
        } catch (IOException e) {
            closeQuietly(ch);
            ch = null;
        }
        synchronized (this) {
            c.channel = ch;
            clients.put(c.id, c);
            // A speaker that can't be reached is lost at once.
            post(ch != null ? INFO : CLIENT_LOST, c.id);
            if (ch == null) clients.remove(c.id);
        }
        return c.id;
    }

    @Implementation
    protected synchronized void removeClient(int clientId) {
        checkNotEnded();
        Client c = clients.remove(clientId);
        if (c == null) throw new IllegalStateException("no client " + clientId);
        close(c);
    }

    /** The volume of one client, 0 to 100. */
    @Implementation
    protected synchronized void setVolume(int id, int vol) {
        checkNotEnded();
        Client c = clients.get(id);
        if (c == null || vol < 0 || vol > 100) throw new IllegalArgumentException(id + ": " + vol);
        c.volume = vol;
    }

    // What a run may look at: the speakers it streams to and what it plays.

    public synchronized Client[] getClients() {
        // These getters have no @Implementation, so the real player gains no such methods. A run
        // reaches them only on the shadow object, as returned by Robolectric's Shadow.extract for
        // the player.
        return clients.values().toArray(new Client[0]);
    }

    public synchronized String getState() {
        return state.name();
    }

    public synchronized String getDataSource() {
        return path;
    }

    public synchronized String[] getTrackInfo() {
        return new String[] {artist, title, album};
    }

    public synchronized long getPositionMs() {
        return position();
    }

    public synchronized long getDurationMs() {
        return durationMs;
    }

    public synchronized String getLocalHost() {
        return localHost;
    }

    // The player's thread: events, position, streaming, completion and lost clients.

    private void loop() {
        while (true) {
            ArrayList<int[]> out = new ArrayList<int[]>();
            synchronized (this) {
                if (((WeakReference<?>) weakRef).get() == null) shutdown();
                if (state == State.END && events.isEmpty()) return;
                if (state == State.STARTED) stream();
                checkClients();
                out.addAll(events);
                events.clear();
            }
            for (int[] e : out) {
                ReflectionHelpers.callStaticMethod(playerClass, "notify",
                        ClassParameter.from(Object.class, weakRef),
                        ClassParameter.from(int.class, e[0]),
                        ClassParameter.from(int.class, e[1]));
            }
            synchronized (this) {
                try {
                    if (state != State.END) wait(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void stream() {
        long pos = position();
        boolean done = durationMs > 0 && pos >= durationMs;
        long due;
        if (byteRate > 0) due = pos * byteRate / 1000;
        else due = sentBytes + UNKNOWN_RATE_CHUNK;
        if (durationMs <= 0 && contentLength > 0) due = Math.min(due, contentLength - dataOffset);
        try {
            while (sentBytes < due) {
                byte[] buf = new byte[(int) Math.min(8192, due - sentBytes)];
                int n = source.read(buf);
                if (n < 0) {
                    done = true;
                    break;
                }
                sentBytes += n;
                for (Client c : clients.values()) send(c, buf, n);
            }
        } catch (IOException e) {
            closeSource();
            basePositionMs = 0;
            state = State.STOPPED;
            post(ERROR, MEDIA_ERROR_IO);
            return;
        }
        if (done) {
            if (durationMs > 0) pos = durationMs;
            post(POSITION, (int) pos);
            closeSource();
            basePositionMs = pos;
            state = State.COMPLETED;
            post(PLAYBACK_COMPLETE, 0);
        } else if (pos - lastPositionEventMs >= POSITION_EVERY_MS || pos < lastPositionEventMs) {
            lastPositionEventMs = pos;
            post(POSITION, (int) pos);
        }
    }

    private void send(Client c, byte[] buf, int n) {
        try {
            c.bytesSent += c.channel.write(ByteBuffer.wrap(buf, 0, n));
        } catch (IOException e) {
            closeQuietly(c.channel);
        }
    }

    /** A client whose speaker closed the connection, or that failed, is dropped and reported. */
    private void checkClients() {
        ByteBuffer scratch = ByteBuffer.allocate(512);
        for (Iterator<Client> it = clients.values().iterator(); it.hasNext();) {
            Client c = it.next();
            boolean lost = !c.channel.isOpen();
            try {
                scratch.clear();
                if (!lost && c.channel.read(scratch) < 0) lost = true;
            } catch (IOException e) {
                lost = true;
            }
            if (lost) {
                close(c);
                it.remove();
                post(CLIENT_LOST, c.id);
            }
        }
    }

    private long position() {
        if (state != State.STARTED) return basePositionMs;
        return basePositionMs + (System.nanoTime() - startedAtNanos) / 1000000;
    }

    private void post(int what, int extra) {
        events.add(new int[] {what, extra});
        notifyAll();
    }

    // The data source: opened at a position, its duration read from its header.

    private void openSource(long positionMs) throws IOException {
        closeSource();
        InputStream in;
        if (path.startsWith("/")) {
            File f = new File(path);
            contentLength = f.length();
            in = new FileInputStream(f);
        } else {
            URLConnection con = new URL(path).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            in = con.getInputStream();
            contentLength = con.getContentLengthLong();
        }
        source = in.markSupported() ? in : new java.io.BufferedInputStream(in, 16384);
        readHeader();
        long skip = byteRate > 0 ? positionMs * byteRate / 1000 : 0;
        skipFully(dataOffset + skip);
        sentBytes = skip;
        basePositionMs = positionMs;
        lastPositionEventMs = positionMs;
    }

    /** Sets dataOffset, byteRate and durationMs from what the start of the source tells. */
    private void readHeader() throws IOException {
        byte[] h = new byte[4096];
        source.mark(h.length);
        int n = 0, r;
        while (n < h.length && (r = source.read(h, n, h.length - n)) > 0) n += r;
        source.reset();
        dataOffset = 0;
        byteRate = 0;
        durationMs = 0;
        if (n >= 12 && ascii(h, 0, "RIFF") && ascii(h, 8, "WAVE")) {
            int i = 12;
            long dataSize = -1;
            while (i + 8 <= n) {
                int size = le32(h, i + 4);
                if (ascii(h, i, "fmt ") && i + 20 <= n) byteRate = le32(h, i + 16) & 0xffffffffL;
                if (ascii(h, i, "data")) {
                    dataOffset = i + 8;
                    dataSize = size & 0xffffffffL;
                    break;
                }
                i += 8 + size + (size & 1);
            }
            if (dataSize < 0 && contentLength > 0) dataSize = contentLength - dataOffset;
            if (byteRate > 0 && dataSize > 0) durationMs = dataSize * 1000 / byteRate;
            return;
        }
        int i = 0;
        if (n >= 10 && ascii(h, 0, "ID3")) {
            i = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f));
        }
        if (i + 4 <= n && (h[i] & 0xff) == 0xff && (h[i + 1] & 0xe6) == 0xe2) {
            // MPEG audio layer III: the first frame's bit rate, taken as the rate of the whole.
            boolean v1 = (h[i + 1] & 0x08) != 0;
            int idx = (h[i + 2] >> 4) & 0x0f;
            int[] kbps = v1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                    : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
            if (idx > 0 && idx < 15) {
                dataOffset = i;
                byteRate = kbps[idx] * 1000 / 8;
            }
        } else if (audioFormat.size() == 3) {
            byteRate = (long) audioFormat.get(1) * audioFormat.get(2) * audioFormat.get(3) / 8;
        }
        if (byteRate > 0 && contentLength > dataOffset) {
            durationMs = (contentLength - dataOffset) * 1000 / byteRate;
        }
    }

    private void skipFully(long n) throws IOException {
        try {
            while (n > 0) {
                long s = source.skip(n);
                if (s <= 0) {
                    if (source.read() < 0) return;
                    s = 1;
                }
                n -= s;
            }
        } catch (IOException e) {
            closeSource();
            throw e;
        }
    }

    private void closeSource() {
        closeQuietly(source);
        source = null;
    }

    private void close(Client c) {
        closeQuietly(c.channel);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already gone
        }
    }

    private void checkState(State... allowed) {
        for (State s : allowed) {
            if (state == s) return;
        }
        throw new IllegalStateException("called in state " + state);
    }

    private void checkNotEnded() {
        if (state == State.END) throw new IllegalStateException("player shut down");
    }

    private static boolean isIPv4(String host) {
        return host != null
                && host.matches("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    }

    private static boolean ascii(byte[] b, int at, String s) {
        if (at + s.length() > b.length) return false;
        for (int i = 0; i < s.length(); i++) {
            if (b[at + i] != s.charAt(i)) return false;
        }
        return true;
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
