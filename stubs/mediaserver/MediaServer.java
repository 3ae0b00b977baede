/*
 * /stream sends the whole WAV file of the entry on air, header included, once every second, so the
 * stream is a chain of complete files paced by the clock, unlike a SHOUTcast stream, which is one
 * continuous feed paced by the source audio.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's media and stream server (a SHOUTcast-style server), which is not part of
 * this build. It serves the files of a folder over HTTP (audio, M3U lists, pages), a live stream
 * at /stream that plays the entries of stream.m3u in a loop, and the status page /7.html with the
 * stream's current listeners, status, peak, max, unique listeners, bitrate and song title, all
 * taken from its own state.
 *
 * Run on its own: java mediaserver.MediaServer [port] [folder]
 */
public final class MediaServer {

    /** The port that the app's playlists name. */
    public static final int DATA_PORT = 8419;
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    private final long startTime = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private MediaServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts a server for the folder on the port, 0 for a free one. */
    public static MediaServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final MediaServer media = new MediaServer(http, folder);
        http.createContext("/", exchange -> {
            try {
                media.handle(exchange);
            } catch (IOException e) {
                // The client went away
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MediaServer");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        return media;
    }

    /**
     * Starts the server on the port that the app's playlists name, unless one already listens
     * there; true when this call started it.
     */
    public static boolean startOnDataPort() throws IOException {
        try {
            start(DATA_PORT, defaultFolder());
            return true;
        } catch (BindException e) {
            return false;
        }
    }

    /** The media folder beside this source. */
    public static File defaultFolder() {
        return new File("stubs/media");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a file, list or page that the server holds. */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.equals("7.html")) {
            send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("stream")) {
            stream(exchange);
        } else {
            File file = new File(folder, path);
            if (path.isEmpty() || path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".wav")) {
            return "audio/wav";
        } else if (path.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (path.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The SHOUTcast v1 status line: current, status, peak, max, unique, bitrate, song title. */
    synchronized String statusPage() throws IOException {
        List<String[]> entries = streamEntries();
        int status = entries.isEmpty() ? 0 : 1;
        String title = entries.isEmpty() ? "" : entries.get(currentEntry(entries))[1];
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate(entries) + ","
                + title + "</body></html>";
    }

    /** The entries of stream.m3u as {file, title}; a title defaults to the file's name. */
    private List<String[]> streamEntries() throws IOException {
        List<String[]> entries = new ArrayList<String[]>();
        File list = new File(folder, "stream.m3u");
        if (!list.isFile()) {
            return entries;
        }
        String title = null;
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                title = line.substring(line.indexOf(',') + 1);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                entries.add(new String[] { line, title != null ? title : line });
                title = null;
            }
        }
        return entries;
    }

    /** Each entry is on air for one second, in a loop since the server started. */
    private int currentEntry(List<String[]> entries) {
        return (int) ((System.currentTimeMillis() - startTime) / 1000 % entries.size());
    }

    /** Kilobits per second of the first entry, read from its WAV header. */
    private int bitrate(List<String[]> entries) throws IOException {
        if (entries.isEmpty()) {
            return 0;
        }
        byte[] header = Files.readAllBytes(new File(folder, entries.get(0)[0]).toPath());
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8
                | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }

    /** Sends the entry on air, then the next, until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        List<String[]> entries = streamEntries();
        if (entries.isEmpty()) {
            send(exchange, 404, "text/plain", "Off air".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(entries)));
            // A plain HTTP 200 with a zero length, which means chunked; a SHOUTcast v1 server
            // answers with an "ICY 200 OK" status line instead.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                String[] entry = entries.get(currentEntry(entries));
                out.write(Files.readAllBytes(new File(folder, entry[0]).toPath()));
                out.flush();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DATA_PORT;
        File folder = args.length > 1 ? new File(args[1]) : defaultFolder();
        MediaServer media = start(port, folder);
        System.out.println("Media server on " + media.url("") + " serving " + folder);
        Thread.currentThread().join();
    }
}
