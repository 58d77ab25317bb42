/*
 * Stands in for what a device's MediaPlayer learns from the stream it opens: Robolectric's
 * ShadowMediaPlayer plays only data sources it has media info for. This provider reads the
 * source (a file path, a file: URL or an http: URL, as the app hands it to setDataSource) and
 * gives the duration the file itself states: a RIFF WAVE header (data size / byte rate) or an
 * MP4/3GP movie header (mvhd duration / time scale). A source that can't be read, or whose format
 * it doesn't know, plays as a device would report it: an error as playback starts.
 * Installed by the tests (install()), since ShadowMediaPlayer drops it after each test.
 */
package hoststub;

import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaInfoFromFile implements ShadowMediaPlayer.MediaInfoProvider {

    private static final int MAX_BYTES = 1 << 20;

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new MediaInfoFromFile());
    }

    @Override
    public MediaInfo get(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        byte[] bytes = read(name);
        int duration = bytes == null ? -1 : durationMs(bytes);
        MediaInfo info = new MediaInfo(Math.max(duration, 0), 0);
        if (duration < 0) {
            // at 1 ms: the shadow fires only the events after the position playback starts from
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    bytes == null ? MediaPlayer.MEDIA_ERROR_IO : MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        }
        return info;
    }

    /** The first MAX_BYTES of the source, or null when it can't be opened. */
    public static byte[] read(String name) {
        try {
            URL url = name.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? new URL(name) : new java.io.File(name).toURI().toURL();
            try (InputStream in = url.openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while (out.size() < MAX_BYTES && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The duration the header states, or -1 for a format this doesn't know. */
    public static int durationMs(byte[] b) {
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length >= 12 && tag(b, 0, "RIFF") && tag(b, 8, "WAVE")) {
            long byteRate = 0;
            for (long p = 12; p + 8 <= b.length; p += 8 + ((le.getInt((int) p + 4) & 0xffffffffL) + 1 & ~1L)) {
                int at = (int) p;
                if (tag(b, at, "fmt ") && at + 20 <= b.length) {
                    byteRate = le.getInt(at + 16) & 0xffffffffL;
                } else if (tag(b, at, "data") && byteRate > 0) {
                    return (int) ((le.getInt(at + 4) & 0xffffffffL) * 1000 / byteRate);
                }
            }
            return -1;
        }
        ByteBuffer be = ByteBuffer.wrap(b);
        for (int p = 4; p + 36 <= b.length; p++) {
            if (tag(b, p, "mvhd")) {
                boolean v1 = b[p + 4] == 1;
                long scale = be.getInt(p + (v1 ? 24 : 16)) & 0xffffffffL;
                long units = v1 ? be.getLong(p + 28) : be.getInt(p + 20) & 0xffffffffL;
                return scale > 0 ? (int) (units * 1000 / scale) : -1;
            }
        }
        return -1;
    }

    private static boolean tag(byte[] b, int at, String tag) {
        for (int i = 0; i < 4; i++) {
            if (at + i >= b.length || b[at + i] != tag.charAt(i)) return false;
        }
        return true;
    }
}
