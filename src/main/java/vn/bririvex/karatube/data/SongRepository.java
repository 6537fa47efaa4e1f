/*
 * Fetches a watch page over HTTP and turns each anchor that carries a data-itag attribute into a
 * StreamFormat holding that anchor's href. The results go into a table keyed by the parsed itag.
 * getStreamFormats builds the watch address from a video id, while loadStreams takes a full
 * address, which lets HttpClientFactory call it from its own thread. Any failure collapses to
 * null, but a page with no such anchors gives an empty table.
 */
package vn.bririvex.karatube.data;

import com.stream.format.StreamFormat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.Hashtable;

import okhttp3.Request;
import okhttp3.Response;
import vn.bririvex.karatube.network.HttpClientFactory;

/**
 * Reads a video's watch page and lists its streams by itag.
 */
public class SongRepository {
    private static final String ORIGIN = "https://youtube.com";
    /**
     * Made on the first call to getInstance. SongRepository keeps no other state, so every call
     * through it behaves the same.
     */
    private static SongRepository instance;

    private SongRepository() {
    }

    public static SongRepository getInstance() {
        if (instance == null) {
            instance = new SongRepository();
        }
        return instance;
    }

    public Hashtable<Integer, StreamFormat> getStreamFormats(String videoId) {
        return loadStreams(ORIGIN + "/watch?v=" + videoId);
    }

    /**
     * The streams of a watch page, or null when it can't be had. The system property
     * karatube.youtube replaces the page's origin.
     */
    public Hashtable<Integer, StreamFormat> loadStreams(String watchUrl) {
        // Only an exact occurrence of the origin is swapped. With the property set to a local
        // server, an origin address with the query ?v=abc becomes the same path and query on that
        // server, and an address anywhere else passes through unchanged.
        final String url = watchUrl.replace(ORIGIN, System.getProperty("karatube.youtube", ORIGIN));
        Response response = null;
        try {
            response = HttpClientFactory.create().newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx status gives null, the same as a network error, so a caller can't tell the
            // two apart.
            if (!response.isSuccessful()) {
                return null;
            }
            final Hashtable<Integer, StreamFormat> formats = new Hashtable<Integer, StreamFormat>();
            for (Element link : Jsoup.parse(response.body().string()).select("a[data-itag]")) {
                // parseInt throws on a non-numeric itag, and the catch below then discards the
                // whole table. When two anchors share an itag, the later one replaces the earlier.
                // Jsoup returns the href with entities decoded, so an &amp; in the page arrives as
                // &.
                formats.put(Integer.parseInt(link.attr("data-itag")), new StreamFormat(link.attr("href")));
            }
            return formats;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early null return and an exception, so the
            // response is always closed.
            if (response != null) {
                response.close();
            }
        }
    }
}
