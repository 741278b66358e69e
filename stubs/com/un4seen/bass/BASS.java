/*
 * Stand-in for the BASS audio library's Java API (class com.un4seen.bass.BASS, a native library
 * from un4seen), as called by MainActivity and PlayFragment. It plays no sound. It opens 16-bit
 * PCM WAV streams over HTTP, takes the ICY metadata out of them, and keeps for each channel the
 * state, position, length, tags, levels and syncs that the callers read.
 */
package com.un4seen.bass;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BASS {
    // BASS_ChannelIsActive
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    // BASS_ErrorGetCode
    public static final int BASS_OK = 0;
    /**
     * Only BASS_OK, BASS_ERROR_FILEOPEN and BASS_ERROR_ALREADY keep the library's numbers; the
     * other error codes are numbered differently from BASS, as are the sync types, BASS_TAG_META,
     * the config option and the stream flags below, so a logged code does not match the library's
     * list.
     */
    public static final int BASS_ERROR_INIT = 1;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_FILEFORM = 3;
    public static final int BASS_ERROR_HANDLE = 4;
    public static final int BASS_ERROR_POSITION = 5;
    public static final int BASS_ERROR_NOPLAY = 6;
    public static final int BASS_ERROR_NOTAVAIL = 7;
    public static final int BASS_ERROR_ALREADY = 14; // the number PlayFragment's log line gives it

    public static final int BASS_CONFIG_NET_PLAYLIST = 1;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_LEVEL_STEREO = 2;

    // BASS_StreamCreateURL flags
    public static final int BASS_STREAM_AUTOFREE = 0x100;
    public static final int BASS_STREAM_BLOCK = 0x200;
    public static final int BASS_STREAM_STATUS = 0x400;

    // BASS_ChannelSetSync types
    public static final int BASS_SYNC_END = 1;
    public static final int BASS_SYNC_META = 2;
    public static final int BASS_SYNC_STALL = 3;
    public static final int BASS_SYNC_DOWNLOAD = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 5;

    // BASS_ChannelGetTags types
    public static final int BASS_TAG_META = 1;
    public static final int BASS_TAG_OGG = 2;

    /** BASS_StreamGetFilePosition mode: percent of the buffer still to fill. */
    public static final int BASS_FILEPOS_BUFFERING = 9;
    /** Seconds of data needed ahead of the position before playback starts or resumes. */
    private static final double PREBUF_SECONDS = 0.5;
    /** Seconds of received audio kept for the levels. */
    private static final int RING_SECONDS = 1;

    public static class BASS_CHANNELINFO {
        public int freq, chans, flags, origres;
        public String filename;
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Integer, Integer> config = new HashMap<>();
    private static final Map<String, Integer> plugins = new HashMap<>();
    private static volatile boolean initialized;
    private static int nextHandle = 1;
    private static int nextSync = 1;
    private static Thread ticker;

    private record Sync(int handle, int type, SYNCPROC proc, Object user) { }

    /** One stream: its HTTP download, its WAV format and its playback state. */
    private static final class Channel {
        final String url;
        final int flags;
        final DOWNLOADPROC proc;
        final Object user;
        final List<Sync> syncs = new ArrayList<>();
        int handle;
        HttpURLConnection conn;
        InputStream in;
        int metaint, untilMeta;
        int freq, chans, blockAlign;
        long length = -1; // WAV data size in bytes, -1 for an endless stream
        long downloaded;  // audio bytes received
        byte[] ring;      // the last RING_SECONDS of them, at index downloaded % ring.length
        double pos;       // playback position in bytes
        int state = BASS_ACTIVE_STOPPED; // STOPPED, PLAYING or PAUSED; STALLED is PLAYING + stalled
        boolean stalled, stallReported, downloadDone, freed;
        long lastTick;
        String meta;

        Channel(String url, int flags, DOWNLOADPROC proc, Object user) {
            this.url = url;
            this.flags = flags;
            this.proc = proc;
            this.user = user;
        }

        /** Connects and reads the WAV header; returns BASS_OK or the error code. */
        int open() {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Icy-MetaData", "1");
                if (conn.getResponseCode() != 200) {
                    return BASS_ERROR_FILEOPEN;
                }
                metaint = conn.getHeaderFieldInt("icy-metaint", 0);
                untilMeta = metaint;
                in = conn.getInputStream();
                return readWavHeader(conn.getContentLengthLong()) ? BASS_OK : BASS_ERROR_FILEFORM;
            } catch (EOFException e) {
                return BASS_ERROR_FILEFORM;
            } catch (IOException | ClassCastException e) {
                return BASS_ERROR_FILEOPEN;
            }
        }

        private boolean readWavHeader(long contentLength) throws IOException {
            byte[] riff = new byte[12];
            readFully(riff, true);
            if (!ascii(riff, 0).equals("RIFF") || !ascii(riff, 8).equals("WAVE")) {
                return false;
            }
            long headerBytes = 12;
            byte[] h = new byte[8];
            while (true) {
                readFully(h, true);
                headerBytes += 8;
                String id = ascii(h, 0);
                long size = le32(h, 4) & 0xFFFFFFFFL;
                if (id.equals("data")) {
                    if (blockAlign == 0) {
                        return false;
                    }
                    if (size != 0 && size != 0xFFFFFFFFL) {
                        length = size;
                    } else if (contentLength > 0 && metaint == 0) {
                        length = contentLength - headerBytes;
                    }
                    ring = new byte[freq * blockAlign * RING_SECONDS];
                    return true;
                }
                byte[] body = new byte[(int) (size + (size & 1))]; // chunks are padded to even sizes
                readFully(body, true);
                headerBytes += body.length;
                if (id.equals("fmt ")) {
                    if (body.length < 16 || le16(body, 0) != 1 || le16(body, 14) != 16) {
                        return false; // only 16-bit PCM
                    }
                    chans = le16(body, 2);
                    freq = le32(body, 4);
                    blockAlign = chans * 2;
                }
            }
        }

        /** Reads body bytes with the ICY metadata blocks taken out. */
        int read(byte[] b, int off, int len) throws IOException {
            if (metaint > 0) {
                if (untilMeta == 0) {
                    readMeta();
                    untilMeta = metaint;
                }
                len = Math.min(len, untilMeta);
            }
            int n = rawRead(b, off, len);
            if (n > 0 && metaint > 0) {
                untilMeta -= n;
            }
            return n;
        }

        /** Fills b with body bytes, with (icy) or without taking the metadata blocks out. */
        private void readFully(byte[] b, boolean icy) throws IOException {
            for (int off = 0; off < b.length; ) {
                int n = icy ? read(b, off, b.length - off) : rawRead(b, off, b.length - off);
                if (n < 0) {
                    throw new EOFException();
                }
                off += n;
            }
        }

        private int rawRead(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0 && proc != null) {
                proc.DOWNLOADPROC(ByteBuffer.wrap(Arrays.copyOfRange(b, off, off + n)), n, user);
            }
            return n;
        }

        /** One metadata block: a length byte L, then 16 * L bytes of text padded with NULs. */
        private void readMeta() throws IOException {
            byte[] size = new byte[1];
            readFully(size, false);
            byte[] block = new byte[16 * (size[0] & 0xFF)];
            readFully(block, false);
            int end = block.length;
            while (end > 0 && block[end - 1] == 0) {
                end--;
            }
            if (end == 0) {
                return;
            }
            List<Runnable> due = new ArrayList<>();
            synchronized (BASS.class) {
                meta = new String(block, 0, end, StandardCharsets.UTF_8);
                collect(due, BASS_SYNC_META, 0);
            }
            run(due);
        }

        /** The download thread: reads the audio after the header until the end or a free. */
        void download() {
            byte[] buf = new byte[4096];
            try {
                while (length < 0 || downloaded < length) {
                    int want = length < 0 ? buf.length : (int) Math.min(buf.length, length - downloaded);
                    int n = read(buf, 0, want);
                    if (n < 0) {
                        break;
                    }
                    synchronized (BASS.class) {
                        if (freed) {
                            return;
                        }
                        for (int i = 0; i < n; i++) {
                            ring[(int) ((downloaded + i) % ring.length)] = buf[i];
                        }
                        downloaded += n;
                    }
                }
            } catch (IOException e) {
                // the connection closed or dropped: the download ends here
            }
            List<Runnable> due = new ArrayList<>();
            synchronized (BASS.class) {
                close();
                if (freed) {
                    return;
                }
                downloadDone = true;
                collect(due, BASS_SYNC_DOWNLOAD, 0);
            }
            run(due);
        }

        /** Moves the position on by the time since the last tick; called holding BASS.class. */
        void advance(long now, List<Runnable> due) {
            // No sound plays: the position follows the wall clock and stops at the bytes received,
            // where the library moves it on by the audio it actually outputs.
            double seconds = (now - lastTick) / 1e9;
            lastTick = now;
            if (state != BASS_ACTIVE_PLAYING) {
                return;
            }
            if (stalled) {
                if (!downloadDone && downloaded - pos < prebuf()) {
                    return;
                }
                stalled = false;
                if (stallReported) {
                    stallReported = false;
                    collect(due, BASS_SYNC_STALL, 1);
                }
                return;
            }
            pos = Math.min(pos + seconds * freq * blockAlign, downloaded);
            if (length >= 0 && pos >= length || downloadDone && pos >= downloaded) {
                state = BASS_ACTIVE_STOPPED;
                collect(due, BASS_SYNC_END, 0);
                if ((flags & BASS_STREAM_AUTOFREE) != 0) {
                    free();
                }
            } else if (pos >= downloaded) {
                stalled = true;
                stallReported = true;
                collect(due, BASS_SYNC_STALL, 0);
            }
        }

        long prebuf() {
            return (long) (PREBUF_SECONDS * freq) * blockAlign;
        }

        long position() {
            long p = (long) pos;
            return p - p % blockAlign;
        }

        void collect(List<Runnable> due, int type, int data) {
            for (Sync s : syncs) {
                if (s.type() == type) {
                    due.add(() -> s.proc().SYNCPROC(s.handle(), handle, data, s.user()));
                }
            }
        }

        void free() {
            freed = true;
            state = BASS_ACTIVE_STOPPED;
            stalled = false;
            syncs.clear();
            channels.remove(handle);
            close();
        }

        void close() {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String ascii(byte[] b, int off) {
        return new String(b, off, 4, StandardCharsets.ISO_8859_1);
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int off) {
        return le16(b, off) | le16(b, off + 2) << 16;
    }

    /** Calls syncs outside the lock; a failing callback does not stop the calling thread. */
    private static void run(List<Runnable> due) {
        for (Runnable r : due) {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static void startTicker() {
        if (ticker != null) {
            return;
        }
        ticker = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                List<Runnable> due = new ArrayList<>();
                synchronized (BASS.class) {
                    long now = System.nanoTime();
                    for (Channel ch : new ArrayList<>(channels.values())) {
                        ch.advance(now, due);
                    }
                }
                run(due);
            }
        }, "BASS playback");
        ticker.setDaemon(true);
        ticker.start();
    }

    private static boolean ok() {
        error.set(BASS_OK);
        return true;
    }

    private static boolean fail(int code) {
        error.set(code);
        return false;
    }

    /** The channel for a handle, or null with BASS_ERROR_HANDLE set; called holding BASS.class. */
    private static Channel channel(int handle) {
        Channel ch = channels.get(handle);
        error.set(ch == null ? BASS_ERROR_HANDLE : BASS_OK);
        return ch;
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    /**
     * device, freq and flags are ignored and no sound device is opened, unlike the library, which
     * starts output on the chosen device.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialized) {
            return fail(BASS_ERROR_ALREADY);
        }
        initialized = true;
        return ok();
    }

    public static synchronized boolean BASS_Free() {
        if (!initialized) {
            return fail(BASS_ERROR_INIT);
        }
        for (Channel ch : new ArrayList<>(channels.values())) {
            ch.free();
        }
        initialized = false;
        return ok();
    }

    /**
     * The value is only stored and nothing here reads it, so an option such as
     * BASS_CONFIG_NET_PLAYLIST has no effect, unlike in the library.
     */
    public static synchronized boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    /**
     * No plugin is loaded and every name succeeds with a counter per distinct name, where the
     * library returns 0 and sets an error when a plugin cannot be loaded.
     */
    public static synchronized int BASS_PluginLoad(String file, int flags) {
        ok();
        return plugins.computeIfAbsent(file, f -> plugins.size() + 1);
    }

    /** Blocks until the response headers and the WAV header are read, without holding the lock. */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        // offset and BASS_STREAM_STATUS are ignored and only 16-bit PCM WAV is accepted; the
        // library decodes formats such as MP3 and OGG, passes server headers to the DOWNLOADPROC
        // with STATUS, and ends a download with a null buffer, which never comes here.
        Channel ch = new Channel(url, flags, proc, user);
        int code = initialized ? ch.open() : BASS_ERROR_INIT;
        synchronized (BASS.class) {
            if (code == BASS_OK && !initialized) {
                code = BASS_ERROR_INIT; // BASS_Free ran meanwhile
            }
            if (code != BASS_OK) {
                ch.close();
                fail(code);
                return 0;
            }
            ch.handle = nextHandle++;
            channels.put(ch.handle, ch);
            startTicker();
        }
        Thread download = new Thread(ch::download, "BASS download " + ch.handle);
        download.setDaemon(true);
        download.start();
        ok();
        return ch.handle;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Channel ch = channel(handle);
        if (ch == null) {
            return false;
        }
        ch.free();
        return true;
    }

    /**
     * Only BASS_FILEPOS_BUFFERING is answered; other modes the library supports, such as the
     * current, download and end positions, give -1 with BASS_ERROR_NOTAVAIL here.
     */
    public static synchronized long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null || mode != BASS_FILEPOS_BUFFERING) {
            error.set(ch == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTAVAIL);
            return -1;
        }
        if (ch.downloadDone) {
            return 0;
        }
        long ahead = ch.downloaded - ch.position();
        return Math.max(0, 100 - ahead * 100 / ch.prebuf());
    }

    public static synchronized int BASS_ChannelIsActive(int handle) {
        Channel ch = channel(handle);
        if (ch == null) {
            return BASS_ACTIVE_STOPPED;
        }
        return ch.state == BASS_ACTIVE_PLAYING && ch.stalled ? BASS_ACTIVE_STALLED : ch.state;
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel ch = channel(handle);
        if (ch == null) {
            return false;
        }
        if (restart && ch.length >= 0) {
            ch.pos = 0;
        }
        if (ch.state != BASS_ACTIVE_PLAYING) {
            ch.state = BASS_ACTIVE_PLAYING;
            ch.lastTick = System.nanoTime();
            ch.stalled = !ch.downloadDone && ch.downloaded - ch.position() < ch.prebuf();
            ch.stallReported = false;
        }
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Channel ch = channel(handle);
        if (ch == null || ch.state != BASS_ACTIVE_PLAYING) {
            return fail(ch == null ? BASS_ERROR_HANDLE
                    : ch.state == BASS_ACTIVE_PAUSED ? BASS_ERROR_ALREADY : BASS_ERROR_NOPLAY);
        }
        ch.state = BASS_ACTIVE_PAUSED;
        ch.stalled = false;
        return true;
    }

    public static synchronized boolean BASS_ChannelStop(int handle) {
        Channel ch = channel(handle);
        if (ch == null) {
            return false;
        }
        ch.state = BASS_ACTIVE_STOPPED;
        ch.stalled = false;
        if ((ch.flags & BASS_STREAM_AUTOFREE) != 0) {
            ch.free();
        }
        return true;
    }

    public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel ch = channel(handle);
        if (ch == null) {
            return false;
        }
        // origres is fixed at 16, and the ctype, plugin and sample fields of the library's info
        // class are missing here.
        info.freq = ch.freq;
        info.chans = ch.chans;
        info.flags = ch.flags;
        info.origres = 16;
        info.filename = ch.url;
        return true;
    }

    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null || mode != BASS_POS_BYTE || ch.length < 0) {
            error.set(ch == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTAVAIL);
            return -1;
        }
        return ch.length;
    }

    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null || mode != BASS_POS_BYTE) {
            error.set(ch == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTAVAIL);
            return -1;
        }
        return ch.position();
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel ch = channel(handle);
        if (ch == null || mode != BASS_POS_BYTE) {
            return fail(ch == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTAVAIL);
        }
        // a live (BLOCK or endless) stream is not seekable; a finite one only as far as downloaded
        if ((ch.flags & BASS_STREAM_BLOCK) != 0 || ch.length < 0 || pos < 0 || pos > ch.length
                || pos > ch.downloaded) {
            return fail(BASS_ERROR_POSITION);
        }
        ch.pos = pos - pos % ch.blockAlign;
        return true;
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel ch = channel(handle);
        return ch == null ? -1 : (double) pos / (ch.freq * ch.blockAlign);
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel ch = channel(handle);
        return ch == null ? -1 : (long) (pos * ch.freq) * ch.blockAlign;
    }

    public static synchronized Object BASS_ChannelGetTags(int handle, int tags) {
        Channel ch = channel(handle);
        if (ch == null || tags != BASS_TAG_META || ch.meta == null) {
            // no OGG, HLS (81920) or other tags in WAV streams
            error.set(ch == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTAVAIL);
            return null;
        }
        return ch.meta;
    }

    /**
     * param is ignored, and a sync fires only when its type equals a constant exactly, so a type
     * combined with library flags such as BASS_SYNC_ONETIME or BASS_SYNC_MIXTIME never fires in
     * this stub.
     */
    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel ch = channel(handle);
        if (ch == null) {
            return 0;
        }
        Sync sync = new Sync(nextSync++, type, proc, user);
        ch.syncs.add(sync);
        return sync.handle();
    }

    /** Peak level per channel (0..1) over the last `length` seconds of the audio received. */
    public static synchronized boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        Channel ch = channel(handle);
        if (ch == null || ch.state != BASS_ACTIVE_PLAYING || ch.stalled) {
            return fail(ch == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOPLAY);
        }
        long kept = Math.min(ch.downloaded, ch.ring.length) / ch.blockAlign;
        long frames = Math.min(Math.max(1, (long) (length * ch.freq)), kept);
        long end = ch.downloaded - ch.downloaded % ch.blockAlign;
        float[] peak = new float[2];
        for (long f = 1; f <= frames; f++) {
            for (int c = 0; c < ch.chans; c++) {
                int i = (int) ((end - f * ch.blockAlign + 2 * c) % ch.ring.length);
                short sample = (short) le16(ch.ring, i);
                int side = Math.min(c, 1);
                peak[side] = Math.max(peak[side], Math.abs(sample) / 32768f);
            }
        }
        levels[0] = peak[0];
        levels[1] = ch.chans == 1 ? peak[0] : peak[1];
        return true;
    }
}
