/*
 * Stand-in for the radio's own servers: the live streams (WAV with ICY metadata), the song info
 * service and its covers, the metadata provider, the news feed and its pages, the podcast lists,
 * the podcast files, the banner lists (a set with no banners gives an empty list), the link
 * shortener with the song pages it links to (short ids kept in memory), the chart, the media
 * gallery, the video stations' planning and the video stream (an empty answer: the tests give its
 * media to Robolectric's MediaPlayer). One small HTTP server on 127.0.0.1:47110 for the tests and
 * the app's start. Its data (songs.txt, news.txt, podcasts.txt, banners.txt, chart.txt, media.txt,
 * planning.txt) is read from stubs/radioserver/ relative to the working directory (the repo root).
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class RadioServer {
    public static final int PORT = 47110;
    /** How long each song of a live station lasts, in milliseconds; a test may shorten it. */
    public static volatile long songMillis = 6000;

    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String DATA = "stubs/radioserver/";
    private static final int RATE = 8000;
    private static final int CHANNELS = 2;
    private static final int BYTES_PER_SECOND = RATE * CHANNELS * 2;
    private static final int METAINT = 8192;
    private static final int PODCAST_SECONDS = 8;
    private static final long CLOCK_START = System.currentTimeMillis();
    private static final List<String[]> songs = new ArrayList<>(); // station, artist, title, album
    private static final List<String> news = new ArrayList<>();
    private static final List<String[]> podcasts = new ArrayList<>(); // section, file number, title
    private static final List<String> shortLinks = new ArrayList<>(); // the long link of /s/<index>
    private static final List<String[]> chart = new ArrayList<>(); // artist, title[, podcast title, number]
    private static final List<String> media = new ArrayList<>();
    private static boolean started;
    private static volatile int drops;

    private RadioServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            for (String line : dataLines("songs.txt")) {
                songs.add(line.split("\\|", -1));
            }
            news.addAll(dataLines("news.txt"));
            for (String line : dataLines("podcasts.txt")) {
                podcasts.add(line.split("\\|", -1));
            }
            for (String line : dataLines("chart.txt")) {
                chart.add(line.split("\\|", -1));
            }
            media.addAll(dataLines("media.txt"));
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", RadioServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "radioserver");
                t.setDaemon(true);
                return t;
            }));
            // the server's dispatcher thread takes its daemon flag from the thread that starts it
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (BindException e) {
            // the port is taken: the server already runs in this JVM, started through another
            // class loader (Robolectric loads this class once per sandbox)
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("radio server did not start", e);
        }
        started = true;
    }

    /** Drops the stream connections open now, as a failing network would. */
    public static void dropStreams() {
        drops++;
    }

    private static List<String> dataLines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DATA + file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/stream/" + last) && isStation(last)) {
                stream(ex, last);
            } else if (path.equals("/songinfo")) {
                Map<String, String> query = query(ex);
                json(ex, songJson(query.getOrDefault("artist", ""), query.getOrDefault("title", "")));
            } else if (path.equals("/cover/" + last) && last.endsWith(".png")) {
                send(ex, 200, "image/png", png(last.substring(0, last.length() - 4)));
            } else if (path.equals("/metadata/" + last) && isStation(last)) {
                String[] song = currentSong(last);
                json(ex, "{\"station\":" + quote(last) + ",\"song\":" + songJson(song[1], song[2]) + "}");
            } else if (path.equals("/news/" + last) && isStation(last)) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < news.size(); i++) {
                    items.append(i > 0 ? "," : "").append("{\"title\":").append(quote(news.get(i)))
                            .append(",\"url\":").append(quote(BASE + "/newspage/" + (i + 1))).append("}");
                }
                json(ex, "{\"news\":[" + items + "]}");
            } else if (path.equals("/newspage/" + last) && last.matches("[1-9][0-9]*")
                    && Integer.parseInt(last) <= news.size()) {
                String title = news.get(Integer.parseInt(last) - 1).replace("&", "&amp;").replace("<", "&lt;");
                send(ex, 200, "text/html", ("<html><body><h1>" + title + "</h1></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/podcasts/" + last) && podcasts.stream().anyMatch(p -> p[0].equals(last))) {
                StringBuilder items = new StringBuilder();
                for (String[] p : podcasts) {
                    if (p[0].equals(last)) {
                        String key = Integer.toHexString(p[2].hashCode());
                        items.append(items.length() > 0 ? "," : "").append("{\"title\":").append(quote(p[2]))
                                .append(",\"url\":").append(quote(BASE + "/podcast/" + p[1] + ".wav"))
                                .append(",\"coverUrl\":").append(quote(BASE + "/cover/" + key + ".png")).append("}");
                    }
                }
                json(ex, "{\"podcasts\":[" + items + "]}");
            } else if (path.equals("/banners/" + last)) {
                StringBuilder items = new StringBuilder();
                for (String line : dataLines("banners.txt")) {
                    String[] b = line.split("\\|");
                    if (b[0].equals(last)) {
                        items.append(items.length() > 0 ? "," : "").append("{\"imageUrl\":")
                                .append(quote(BASE + "/cover/" + b[1] + ".png")).append(",\"linkUrl\":")
                                .append(quote(b[2])).append(",\"duration\":").append(b[3]).append("}");
                    }
                }
                json(ex, "{\"banners\":[" + items + "]}");
            } else if (path.equals("/chart")) {
                StringBuilder items = new StringBuilder();
                for (String[] c : chart) {
                    String song = songJson(c[0], c[1]);
                    if (c.length > 3) {
                        song = song.substring(0, song.length() - 1) + ",\"podcast\":{\"title\":" + quote(c[2])
                                + ",\"url\":" + quote(BASE + "/podcast/" + c[3] + ".wav") + ",\"coverUrl\":"
                                + quote(BASE + "/cover/" + Integer.toHexString(c[2].hashCode()) + ".png") + "}}";
                    }
                    items.append(items.length() > 0 ? "," : "").append(song);
                }
                json(ex, "{\"songs\":[" + items + "]}");
            } else if (path.equals("/media")) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < media.size(); i++) {
                    items.append(i > 0 ? "," : "").append("{\"title\":").append(quote(media.get(i)))
                            .append(",\"url\":").append(quote(BASE + "/mediapage/" + (i + 1))).append("}");
                }
                json(ex, "{\"items\":[" + items + "]}");
            } else if (path.equals("/planning/" + last)) {
                List<String> planning = dataLines("planning.txt");
                StringBuilder days = new StringBuilder();
                for (String day : new String[] {"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
                    StringBuilder shows = new StringBuilder();
                    for (String line : planning) {
                        String[] p = line.split("\\|");
                        if (p[0].equals(last) && p[1].equals(day)) {
                            shows.append(shows.length() > 0 ? "," : "").append("{\"start\":").append(quote(p[2]))
                                    .append(",\"end\":").append(quote(p[3])).append(",\"title\":").append(quote(p[4])).append("}");
                        }
                    }
                    if (shows.length() > 0) {
                        days.append(days.length() > 0 ? "," : "").append(quote(day)).append(":[").append(shows).append("]");
                    }
                }
                json(ex, "{" + days + "}");
            } else if (path.equals("/video/tv")) {
                send(ex, 200, "video/mp4", new byte[0]);
            } else if (path.matches("/podcast/[1-3]\\.wav")) {
                int n = path.charAt(9) - '0';
                byte[] pcm = tone(220.0 * (n + 1), 0, RATE * PODCAST_SECONDS);
                ByteArrayOutputStream wav = new ByteArrayOutputStream();
                wav.writeBytes(wavHeader(pcm.length));
                wav.writeBytes(pcm);
                send(ex, 200, "audio/wav", wav.toByteArray());
            } else if (path.equals("/shorten")) {
                // the app sends the long link Base64-encoded, with line breaks
                byte[] link = Base64.getMimeDecoder().decode(query(ex).getOrDefault("url", ""));
                json(ex, "{\"shortUrl\":" + quote(BASE + "/s/" + shorten(new String(link, StandardCharsets.UTF_8))) + "}");
            } else if (path.equals("/s/" + last) && longLink(last) != null) {
                ex.getResponseHeaders().set("Location", longLink(last));
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/share/" + last)) {
                Map<String, String> query = query(ex);
                String page = query.getOrDefault("artist", "") + " - " + query.getOrDefault("title", "") + "\n";
                send(ex, 200, "text/plain", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** Keeps the link and returns its short id. */
    private static synchronized int shorten(String link) {
        shortLinks.add(link);
        return shortLinks.size() - 1;
    }

    private static synchronized String longLink(String id) {
        return id.matches("\\d{1,9}") && Integer.parseInt(id) < shortLinks.size() ? shortLinks.get(Integer.parseInt(id)) : null;
    }

    private static boolean isStation(String station) {
        return songs.stream().anyMatch(s -> s[0].equals(station));
    }

    /** The song a station plays now: the songs of the station in turn, songMillis each. */
    private static String[] currentSong(String station) {
        List<String[]> list = songs.stream().filter(s -> s[0].equals(station)).toList();
        long turn = (System.currentTimeMillis() - CLOCK_START) / songMillis;
        return list.get((int) (turn % list.size()));
    }

    /** The StreamTitle text: "Artist - Title" on station one, "Artist~Title~Album~" on two. */
    private static String streamTitle(String station) {
        String[] s = currentSong(station);
        return station.equals("two") ? s[1] + "~" + s[2] + "~" + s[3] + "~" : s[1] + " - " + s[2];
    }

    /** An endless WAV at real time (the first 2 s at once), with ICY metadata if asked for. */
    private static void stream(HttpExchange ex, String station) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        ex.sendResponseHeaders(200, 0);
        IcyWriter out = new IcyWriter(ex.getResponseBody(), icy ? station : null);
        out.write(wavHeader(0xFFFFFFFFL));
        double hz = station.equals("two") ? 550 : 440;
        long start = System.nanoTime();
        long sentFrames = 0;
        int dropsAtStart = drops;
        while (drops == dropsAtStart) {
            long dueFrames = 2L * RATE + (System.nanoTime() - start) * RATE / 1_000_000_000L;
            if (dueFrames > sentFrames) {
                out.write(tone(hz, sentFrames, (int) (dueFrames - sentFrames)));
                out.out.flush();
                sentFrames = dueFrames;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Writes the stream body, with a metadata block after every METAINT bytes (station != null). */
    private static final class IcyWriter {
        final OutputStream out;
        final String station;
        int untilMeta = METAINT;
        String sentTitle;

        IcyWriter(OutputStream out, String station) {
            this.out = out;
            this.station = station;
        }

        void write(byte[] b) throws IOException {
            for (int off = 0; off < b.length; ) {
                int n = station == null ? b.length - off : Math.min(b.length - off, untilMeta);
                out.write(b, off, n);
                off += n;
                untilMeta -= n;
                if (station != null && untilMeta == 0) {
                    out.write(metaBlock());
                    untilMeta = METAINT;
                }
            }
        }

        /** A length byte L and 16 * L bytes of text; L = 0 when the title has not changed. */
        byte[] metaBlock() {
            String title = streamTitle(station);
            if (title.equals(sentTitle)) {
                return new byte[1];
            }
            sentTitle = title;
            byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
            int blocks = Math.min(255, (text.length + 15) / 16);
            byte[] meta = new byte[1 + 16 * blocks];
            meta[0] = (byte) blocks;
            System.arraycopy(text, 0, meta, 1, Math.min(text.length, 16 * blocks));
            return meta;
        }
    }

    /** A 44-byte header for 16-bit PCM at RATE Hz, CHANNELS channels; 0xFFFFFFFF = endless. */
    private static byte[] wavHeader(long dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) Math.min(36 + dataSize, 0xFFFFFFFFL));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1);
        b.putShort((short) CHANNELS).putInt(RATE).putInt(BYTES_PER_SECOND);
        b.putShort((short) (CHANNELS * 2)).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
        return b.array();
    }

    /** PCM frames of a sine tone at half volume, the same on every channel. */
    private static byte[] tone(double hz, long firstFrame, int frames) {
        ByteBuffer b = ByteBuffer.allocate(frames * CHANNELS * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short sample = (short) (16000 * Math.sin(2 * Math.PI * hz * (firstFrame + i) / RATE));
            for (int c = 0; c < CHANNELS; c++) {
                b.putShort(sample);
            }
        }
        return b.array();
    }

    private static String songJson(String artist, String title) {
        String album = "";
        for (String[] s : songs) {
            if (s[1].equalsIgnoreCase(artist) && s[2].equalsIgnoreCase(title)) {
                album = s[3];
                break;
            }
        }
        String key = Integer.toHexString((artist + "|" + title).hashCode());
        return "{\"artist\":" + quote(artist) + ",\"title\":" + quote(title) + ",\"album\":" + quote(album)
                + ",\"coverUrl\":" + quote(BASE + "/cover/" + key + ".png") + "}";
    }

    /** A JSON string; characters outside printable ASCII are written as \\u escapes. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A 64x64 PNG of one colour taken from the key. */
    private static byte[] png(String key) throws IOException {
        int size = 64;
        int rgb = key.hashCode();
        byte[] rows = new byte[size * (1 + 3 * size)]; // each row: filter type 0, then RGB pixels
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + 3 * size) + 1 + 3 * x;
                rows[at] = (byte) (rgb >> 16);
                rows[at + 1] = (byte) (rgb >> 8);
                rows[at + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(zlib)) {
            deflate.write(rows);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        pngChunk(png, "IDAT", zlib.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(name);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
