/*
 * Checks the rules beneath the features one at a time: AppUtils parsing, SongQueue edits,
 * FavoriteStore ordering and persistence, YoutubeSearcher caching and ClientConnection's wire
 * format. Stream choice, start-up timeouts and audio caching are then checked against watch pages
 * from servePages. Unit tests call the singletons directly, while feature tests start the app as
 * JobsTest does. The frames read here show the protocol: one command byte, followed by either one
 * raw byte or a 4-byte big-endian length and that many UTF-8 bytes.
 */
package vn.bririvex.karatube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vn.bririvex.karatube.host.Host;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends TvTestBase {
    /**
     * A four-field song line, id;t;r;u, so serialized text can be compared whole.
     */
    static SongInfo song(String id) {
        return new SongInfo(id + ";t;r;u");
    }

    @Test
    public void splitTrimmedKeepsEmptyFieldsAndTrimsOnlySpaces() {
        // Tab split: a, tab, space b space, tab gives a, b and a trailing empty field. A tab
        // inside a semicolon field is kept, and empty input gives one empty field.
        assertArrayEquals(new String[] {"a", "b", ""}, AppUtils.splitTrimmed("a\t b \t", '\t'));
        assertArrayEquals(new String[] {"a", "", "\tb"}, AppUtils.splitTrimmed(" a ;  ;\tb", ';'));
        assertArrayEquals(new String[] {""}, AppUtils.splitTrimmed("", ';'));
    }

    @Test
    public void contentLengthIsTheClenFieldOrZero() {
        // The clen query value as a number; a missing, empty or non-numeric value all give 0.
        assertEquals(120000, AppUtils.parseContentLength("http://h/media?id=x&itag=140&clen=120000&ratebypass=yes"));
        assertEquals(0, AppUtils.parseContentLength("http://h/media?id=x&itag=140"));
        assertEquals(0, AppUtils.parseContentLength("http://h/media?id=x&clen="));
        assertEquals(0, AppUtils.parseContentLength("http://h/media?id=x&clen=many"));
    }

    @Test
    public void queueEditsNeverMoveTheCurrentSong() {
        final SongQueue queue = SongQueue.getInstance();
        // The first insertNext into an empty queue becomes current, and later ones go straight
        // after it, so c precedes b; enqueue appends d.
        queue.insertNext(song("a"));
        queue.insertNext(song("b"));
        queue.insertNext(song("c"));
        queue.enqueue(song("d"));
        assertEquals("c;t;r;u\nb;t;r;u\nd;t;r;u", queue.serialize());
        // Index 0 is the current song and 4 is past the last queued one, so none of these six
        // edits changes the queue.
        queue.swap(0, 1);
        queue.swap(1, 4);
        queue.moveToFront(1);
        queue.moveToFront(4);
        queue.removeAt(0);
        queue.removeAt(4);
        assertEquals("c;t;r;u\nb;t;r;u\nd;t;r;u", queue.serialize());
        // swap(1, 2) gives b c d, then moveToFront(3) gives d b c. After that, removeAt(2) drops
        // b, leaving d c with a still current.
        queue.swap(1, 2);
        queue.moveToFront(3);
        assertEquals("d;t;r;u\nb;t;r;u\nc;t;r;u", queue.serialize());
        queue.removeAt(2);
        assertEquals("a", queue.getCurrent().videoId);
        assertEquals("d;t;r;u\nc;t;r;u", queue.serialize());
        // After clear, the next enqueued song becomes current rather than queued, so serialize is
        // empty.
        queue.clear();
        queue.enqueue(song("a"));
        assertEquals("", queue.serialize());
    }

    @Test
    public void playCountsSortByCountLeaveFavouritesAloneAndSurviveARestart() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "vn.bririvex.karatube").mkdirs();
        final FavoriteStore store = FavoriteStore.getInstance();
        // f is a favourite and k is the fallback; then come plays of f, x, y twice and z.
        store.addFavorite(song("f"));
        store.setFallbackText("k");
        for (String id : new String[] {"f", "x", "y", "y", "z"}) {
            store.recordPlay(song(id));
        }
        // Favourites lead, then records by count: y with 2, then x and z with 1, here in play
        // order. f appears once and the fallback not at all.
        assertEquals("f;t;r;u\ny;t;r;u\nx;t;r;u\nz;t;r;u", store.buildText());
        // Removing f's record leaves f as a favourite, while x is gone.
        store.removeRecord(song("x"));
        store.removeRecord(song("f"));
        assertEquals("f;t;r;u\ny;t;r;u\nz;t;r;u", store.buildText());
        // Clears the singleton through reflection, so getInstance builds a fresh store that knows
        // only what the file holds.
        setField(FavoriteStore.class, null, "instance", null);
        final FavoriteStore reloaded = FavoriteStore.getInstance();
        reloaded.loadFromFile();
        // The file keeps only the records, y with 2 and z with 1; neither the favourite nor f's
        // removed record is in it.
        assertEquals("y;t;r;u\t2\nz;t;r;u\t1", reloaded.serialize());
    }

    @Test
    public void fallbackTextIsSentOnlyWhenThereIsNothingElse() {
        final FavoriteStore store = FavoriteStore.getInstance();
        // The fallback is used while there are no favourites or records, and a single recorded
        // play replaces it.
        store.setFallbackText("k1\nk2");
        assertEquals("k1\nk2", store.buildText());
        store.recordPlay(song("x"));
        assertEquals("x;t;r;u", store.buildText());
    }

    @Test
    public void searchReusesLongKeysOnlyAndDoesNotCacheFailures() throws Exception {
        // The local server built from the config file answers searches; a query with no match
        // gives an empty string, not null.
        server = Host.startServer(new File("stubs/server/config.txt"));
        final YoutubeSearcher searcher = YoutubeSearcher.getInstance();
        final String khanhLy = searcher.search("karaoke khánh ly");
        assertEquals(2, khanhLy.split("\n").length);
        assertEquals("", searcher.search("zzzz"));
        // With the server stopped, only cache hits can succeed.
        server.stop();
        // a key over 15 characters reuses a cached query that starts with all but its last 8
        assertSame(khanhLy, searcher.search("karaoke khánh ly hát"));
        // Only 7 characters, so there is no prefix reuse and the failed lookup gives null. After a
        // restart the same key returns six lines, which shows the null was not cached.
        assertNull(searcher.search("karaoke"));
        server = Host.startServer(new File("stubs/server/config.txt"));
        assertEquals(6, searcher.search("karaoke").split("\n").length);
    }

    @Test
    public void connectionSendsTheHandshakeFrameAndPassesCommandsOn() throws Exception {
        SongQueue.getInstance().enqueue(song("a"));
        SongQueue.getInstance().enqueue(song("b"));
        FavoriteStore.getInstance().addFavorite(song("f"));
        // Set so that the playing byte in the handshake reads 1.
        ThisApplication.playing = true;
        final List<Message> received = new ArrayList<Message>();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles each Message once handleMessage returns.
                received.add(Message.obtain(msg));
            }
        };
        // Port 0 takes any free port. The client connects before accept, which the backlog allows,
        // and accept then hands the server side to ClientConnection on its own thread.
        try (ServerSocket listener = new ServerSocket(0); Socket socket = new Socket("localhost", listener.getLocalPort())) {
            new Thread(new ClientConnection(listener.accept(), handler)).start();
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // A bare byte 1 is the hello. The reply is 1 with the favourites text, 17 with one raw
            // playing byte, 18 with the current song and 10 with the queue.
            out.write(1);
            out.flush();
            assertEquals(1, in.read());
            assertEquals("f;t;r;u", text(in));
            assertEquals(17, in.read());
            assertEquals(1, in.read());
            assertEquals(18, in.read());
            assertEquals("a;t;r;u", text(in));
            assertEquals(10, in.read());
            assertEquals("b;t;r;u", text(in));
            final byte[] data = "c;t;r;u".getBytes(StandardCharsets.UTF_8);
            // Command 3 with a length-prefixed song line reaches the handler as what 3, with a
            // SongInfo built from that line.
            out.write(3);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            // Idles the main looper for up to 5 s until the handler has received something.
            for (int i = 0; i < 500 && received.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, received.get(0).what);
            assertEquals("c", ((SongInfo) received.get(0).obj).videoId);
        }
    }

    private static String text(DataInputStream in) throws IOException {
        // Reads a big-endian int length, then exactly that many bytes; readFully blocks until all
        // of them arrive.
        final byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Serves watch pages from origin, listing for each id its "itag:length[:port]" streams, on the stand-in server's port unless given. */
    private HttpServer servePages(Map<String, String[]> streams) throws IOException {
        // Fixed port 8766, paired with origin below; a backlog of 0 lets the system choose its
        // default.
        final HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
        pages.createContext("/watch", exchange -> {
            // The query is v=ID, so dropping its first two characters leaves the id.
            final String id = exchange.getRequestURI().getQuery().substring(2);
            final StringBuilder html = new StringBuilder();
            for (String stream : streams.get(id)) {
                // For example, 136:120000:8767 gives itag 136 and clen 120000 on port 8767, while
                // 140:120000 keeps port 8765. The &amp; entities come back as & once the page is
                // parsed.
                final String[] itagAndLength = stream.split(":");
                html.append("<a data-itag=\"").append(itagAndLength[0]).append("\" href=\"http://localhost:")
                        .append(itagAndLength.length > 2 ? itagAndLength[2] : "8765").append("/media?id=")
                        .append(id).append("&amp;itag=").append(itagAndLength[0]).append("&amp;clen=").append(itagAndLength[1]).append("\">");
            }
            final byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
            // The length is known up front, so the exchange sends a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        origin = "http://localhost:8766";
        return pages;
    }

    @Test
    public void streamChoiceFallsBackByItagInBothSources() throws Exception {
        // Default video: 136 with clen 0, plus 135. Song A: audio 140 and video 134. Song B: 140
        // at 60000000 bytes, plus 18.
        final Map<String, String[]> streams = Map.of(DEFAULT_VIDEO, new String[] {"136:0", "135:2400000"},
                "Hd8-uT1oVr6", new String[] {"140:120000", "134:120000"},
                "pL5sGc_7wYn", new String[] {"140:60000000", "18:180000"});
        final HttpServer pages = servePages(streams);
        try {
            for (int source = 0; source < 2; source++) {
                startApp(source);
                // the shared video: 136 has no length, so 135
                final String shared = (String) field(activity, "pendingVideoUrl");
                assertTrue(shared, shared.contains("itag=135"));
                // Only source 0 adds the ratebypass parameter to the chosen URL.
                assertEquals(source == 0, shared.endsWith("&ratebypass=yes"));
                connectPhone();
                phone.send(2, SONG_A);
                awaitPlaying("Hd8-uT1oVr6");
                // Song A takes the 134 video, with its 140 audio downloaded to a file.
                assertTrue(field(activity, "pendingVideoUrl").toString().contains("itag=134"));
                assertTrue(field(activity, "pendingAudioUrl").toString().endsWith("Hd8-uT1oVr6.audio"));
                // 140 over the size limit: source 0 plays 18 with its own sound, source 1 gives up
                phone.send(2, SONG_B);
                // Command 6 skips A so that B is tried.
                phone.send(6, null);
                if (source == 0) {
                    awaitPlaying("pL5sGc_7wYn");
                    assertTrue(field(activity, "pendingVideoUrl").toString().contains("itag=18"));
                    assertNull(field(activity, "pendingAudioUrl"));
                } else {
                    await(() -> String.valueOf(Host.toast()).startsWith("Lỗi phát bài hát Karaoke Bèo Dạt Mây Trôi"));
                }
                // stopped once something plays, as onPause then releases the player
                await(() -> activity.isPlaying());
                stopAll();
            }
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void aStreamThatCannotBeOpenedIsAPlayerError() throws Exception {
        // Lists a single 136 stream for nosuchvideo, which is made the default video below;
        // opening it fails and the video error toast follows.
        final HttpServer pages = servePages(Map.of("nosuchvideo", new String[] {"136:4000"}));
        try {
            launch("1=nosuchvideo");
            await(() -> "Lỗi phát video YouTube.".equals(Host.toast()));
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void aSongThatNeverStartsIsSkippedAfterTwentySeconds() throws Exception {
        // accepts the video's connection and never answers
        try (ServerSocket silent = new ServerSocket(8767)) {
            // The silent socket never calls accept, yet connections still complete through the
            // backlog. Only song A's video stream sits on that port; its audio and song B's
            // streams use the normal media port.
            final HttpServer pages = servePages(Map.of(DEFAULT_VIDEO, new String[] {"136:2400000"},
                    "Hd8-uT1oVr6", new String[] {"140:120000", "136:120000:8767"}, "pL5sGc_7wYn", new String[] {"140:180000", "136:180000"}));
            try {
                startApp(0);
                connectPhone();
                phone.send(2, SONG_A);
                phone.send(2, SONG_B);
                // Waits until A is current and its surface is shown, so the 21 s below count from
                // the attempt to start it.
                await(() -> "Hd8-uT1oVr6".equals(id(SongQueue.getInstance().getCurrent()))
                        && activity.findViewById(R.id.defaultSurfaceView).getVisibility() == View.VISIBLE);
                // Just past twenty seconds without starting, A is skipped with the error toast and
                // B plays.
                advance(21000);
                assertEquals("Lỗi phát bài hát Karaoke Biển Nhớ - Tuấn Ngọc (Beat chuẩn) - Tuấn Ngọc, chuyển qua bài kế tiếp.", Host.toast());
                awaitPlaying("pL5sGc_7wYn");
            } finally {
                pages.stop(0);
            }
        }
    }

    @Test
    public void audioIsDownloadedByRangesAndACachedCopyIsReused() throws Exception {
        startApp(1);
        connectPhone();
        final File cached = new File(ThisApplication.appFolder + "pL5sGc_7wYn.audio");
        // Fills B's cache file with 180000 zero bytes (4000 × 45), so any reuse shows up as those
        // zeros surviving.
        Files.write(cached.toPath(), new byte[4000 * 45]);
        phone.send(2, SONG_A);
        awaitPlaying("Hd8-uT1oVr6");
        // A's cached file must equal the whole media response, byte for byte.
        try (InputStream whole = new URL("http://localhost:8765/media?id=Hd8-uT1oVr6&itag=140&clen=120000").openStream()) {
            assertArrayEquals(whole.readAllBytes(), Files.readAllBytes(new File(ThisApplication.appFolder + "Hd8-uT1oVr6.audio").toPath()));
        }
        phone.send(2, SONG_B);
        phone.send(6, null);
        awaitPlaying("pL5sGc_7wYn");
        // B's file is still all zeros, so the cached copy was used rather than fetched again.
        assertArrayEquals(new byte[4000 * 45], Files.readAllBytes(cached.toPath()));
    }
}
