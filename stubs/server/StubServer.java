// Stand-in for the remote config server, YouTube's search and watch pages, the media hosts and the update host.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final int PORT = 8765;
    public static final int BYTES_PER_SECOND = 4000;
    static final int[] ITAGS = {140, 136, 135, 134, 18};
    static final long UPDATE_SIZE = 2000000;
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final int port;
    private final File catalog, config;
    private HttpServer server;
    private ExecutorService pool;

    public StubServer(int port, File catalog, File config) {
        this.port = port;
        this.catalog = catalog;
        this.config = config;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : "stubs/server");
        new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
                new File(dir, "catalog.txt"), new File(dir, "config.txt")).start();
    }

    public void start() throws IOException {
        // Binds only to the loopback address, so unlike the public hosts this server imitates, it
        // can be reached only from the same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    record Song(String id, String title, String artist, int seconds) {}

    // The catalog's songs, read anew each time so that edits take effect.
    private List<Song> songs() throws IOException {
        List<Song> songs = new ArrayList<>();
        for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f.length == 4)
                songs.add(new Song(f[0].trim(), f[1].trim(), f[2].trim(), Integer.parseInt(f[3].trim())));
        }
        return songs;
    }

    private Song find(String id) throws IOException {
        for (Song s : songs())
            if (s.id.equals(id))
                return s;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String p : raw.split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            switch (ex.getRequestURI().getPath()) {
                case "/config" -> send(ex, "text/plain; charset=utf-8", new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
                case "/results" -> send(ex, "text/html; charset=utf-8", page(results(q.getOrDefault("search_query", ""))));
                case "/watch" -> send(ex, "text/html; charset=utf-8", page(watch(find(q.getOrDefault("v", "")))));
                case "/media" -> {
                    Song s = find(q.getOrDefault("id", ""));
                    if (s == null) notFound(ex);
                    else bytes(ex, s.id + "/" + q.getOrDefault("itag", ""), (long) s.seconds * BYTES_PER_SECOND);
                }
                // The update host here always serves a body of a fixed 2,000,000 bytes of
                // generated data, whatever is asked for, and no real update file.
                case "/update" -> bytes(ex, "update", UPDATE_SIZE);
                default -> notFound(ex);
            }
        }
    }

    private String results(String query) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Song s : songs()) {
            boolean all = true;
            for (String w : query.toLowerCase(Locale.ROOT).split("[ +]+"))
                all &= w.isEmpty() || s.title.toLowerCase(Locale.ROOT).contains(w) || s.artist.toLowerCase(Locale.ROOT).contains(w);
            if (all)
                sb.append("<div class=\"result\"><a href=\"/watch?v=").append(esc(s.id)).append("\" title=\"").append(esc(s.title))
                        .append("\">").append(esc(s.title)).append("</a><a href=\"/watch?v=").append(esc(s.id)).append("\">")
                        .append(esc(s.artist)).append("</a></div>\n");
        }
        return sb.toString();
    }

    private String watch(Song s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int itag : ITAGS)
            sb.append("<a data-itag=\"").append(itag).append("\" href=\"http://localhost:").append(port).append("/media?id=")
                    .append(esc(s.id)).append("&amp;itag=").append(itag).append("&amp;clen=")
                    .append((long) s.seconds * BYTES_PER_SECOND).append("\">").append(itag).append("</a>\n");
        return sb.toString();
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>\n" + body + "</body></html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, 10);
        ex.getResponseBody().write("not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(8);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // Serves generated bytes of a stream of len bytes named key, honouring "Range: bytes=a-b".
    private static void bytes(HttpExchange ex, String key, long len) throws IOException {
        long from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            ex.sendResponseHeaders(206, to - from + 1);
        } else {
            ex.sendResponseHeaders(200, len == 0 ? -1 : len);
        }
        // The body is computed from the key's hash and each byte's position rather than read from
        // real media or an update file. A given key therefore always yields the same bytes, and a
        // ranged request gets exactly the bytes a full download would hold at those offsets.
        int seed = key.hashCode();
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        for (long pos = from; pos <= to; ) {
            int n = (int) Math.min(buf.length, to - pos + 1);
            for (int i = 0; i < n; i++, pos++) {
                int x = seed ^ (int) (pos * 0x9E3779B1L);
                buf[i] = (byte) (x ^ (x >>> 15) ^ (x >>> 24));
            }
            out.write(buf, 0, n);
            if (key.equals("update")) {
                pause(); // the update host sends about 1 MB a second, as over a real network
            }
        }
    }
}
