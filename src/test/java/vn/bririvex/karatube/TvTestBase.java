/*
 * Gives Robolectric tests of MainActivity a shared harness: launch copies the StubServer config
 * with chosen lines replaced, clears the app's singletons, starts the server and builds the
 * activity, and stopAll tears down the phone, activity and server after each test. Time moves only
 * through Host.step, which await, advance and Phone.next call in fixed slices, so every wait is
 * counted in looper steps, not wall time. Phone talks to the app's remote port 6789 over TCP. A
 * reader thread turns each reply into "code text" in a queue, and next drains that queue on the
 * test thread while stepping the looper, so the app can run and answer in between.
 */
package vn.bririvex.karatube;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import vn.bririvex.karatube.host.Host;

/** Runs MainActivity on the host against the stand-in server, with a phone remote on TCP 6789. */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTestBase {
    /** Catalog songs of 30, 45 and 90 seconds. */
    static final String SONG_A = "Hd8-uT1oVr6;Karaoke Biển Nhớ - Tuấn Ngọc (Beat chuẩn);Tuấn Ngọc;-";
    /**
     * As playSongAThenB shows with SONG_A, the first ;-separated field of each song line is the
     * video id that awaitPlaying compares.
     */
    static final String SONG_B = "pL5sGc_7wYn;Karaoke Bèo Dạt Mây Trôi - Quang Lê (Beat chuẩn);Quang Lê;-";
    static final String SONG_C = "m9Xf-Ld3QsE;Karaoke Mưa Hồng - Hồng Nhung (Beat chuẩn);Hồng Nhung;-";
    static final String DEFAULT_VIDEO = "aX4d9Ke2RmW";

    /**
     * launch and connectPhone set these four, and stopAll clears them. A test that never launches
     * leaves them null, and stopAll then skips them.
     */
    StubServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Phone phone;
    /** Where watch pages come from instead of the stand-in server, when set. */
    String origin;

    /** A new app process starts with fresh singletons. */
    @Before
    public void resetSingletons() throws Exception {
        // Clears each class's static field named instance by reflection, with a null target
        // because the field is static. A class without such a field makes getDeclaredField throw,
        // and the test fails in setup.
        for (Class<?> type : new Class<?>[] {SongQueue.class, FavoriteStore.class, YoutubeSearcher.class}) {
            setField(type, null, "instance", null);
        }
        // A static flag that would otherwise carry the last test's value into the next one.
        ThisApplication.playing = false;
    }

    @After
    public void stopAll() throws IOException {
        // Closing the socket makes the reader thread's blocked read end with an IOException, so
        // that thread exits before the app goes down.
        if (phone != null) {
            phone.socket.close();
        }
        if (controller != null) {
            // Runs the activity through to destroy. The remote port is freed afterwards on the
            // app's own thread, and the next launch waits for that in Host.launch.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        phone = null;
        controller = null;
        server = null;
    }

    /** Starts the server with config lines replaced by settings "LINE=value" (1-based), then the app. */
    void launch(String... settings) throws Exception {
        // The path is relative to the working directory. A setting "10=2" replaces the 10th line
        // (index 9) with "2". A setting without '=' gives indexOf -1, and substring then throws. A
        // number past the file's last line throws from set.
        final List<String> lines = Files.readAllLines(new File("stubs/server/config.txt").toPath());
        for (String setting : settings) {
            final int split = setting.indexOf('=');
            lines.set(Integer.parseInt(setting.substring(0, split)) - 1, setting.substring(split + 1));
        }
        // Repeated because @Before runs only once per test, and a second launch in the same test
        // must also start with fresh singletons.
        resetSingletons();
        // The changed lines go to a temporary copy, so the template config itself is never
        // rewritten.
        final File config = File.createTempFile("config", ".txt");
        Files.write(config.toPath(), lines);
        server = Host.startServer(config);
        // startServer has just pointed karatube.youtube at the StubServer, so origin must be set
        // after it to take effect.
        if (origin != null) {
            System.setProperty("karatube.youtube", origin);
        }
        controller = Host.launch();
        activity = controller.get();
    }

    /** Starts the app with the given stream source and waits for the default video to play. */
    void startApp(int streamSource) throws Exception {
        launch("10=" + streamSource);
        await(() -> activity.isPlaying());
    }

    /**
     * Checks before each step, then moves the app clock 50 ms. 3000 tries give up to 150 s of app
     * time, and at least 15 s of real time through Host.step's 5 ms sleep, before fail prints the
     * screen.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Host.step(activity, 50);
        }
        fail("timed out; screen:\n" + Host.screen(activity));
    }

    /** Moves the app's clock on by millis. */
    void advance(long millis) throws InterruptedException {
        // Steps in 100 ms slices, so millis is rounded up: advance(250) runs steps at t = 0, 100
        // and 200, which is 300 ms.
        for (long t = 0; t < millis; t += 100) {
            Host.step(activity, 100);
        }
    }

    String header() {
        return Host.text(activity.findViewById(R.id.headerText));
    }

    String message() {
        return Host.text(activity.findViewById(R.id.lblMessage));
    }

    /**
     * Null-safe, so awaitPlaying can run before any song is current.
     */
    static String id(SongInfo song) {
        return song == null ? null : song.videoId;
    }

    /** Waits until the current song is videoId and it plays. */
    void awaitPlaying(String videoId) throws InterruptedException {
        // Both must hold together: a current song that is not yet playing, or a playing video that
        // is still the earlier song, keeps the wait going.
        await(() -> videoId.equals(id(SongQueue.getInstance().getCurrent())) && activity.isPlaying());
    }

    /** Starts the app, queues songs A and B from a phone and waits for A to play. */
    void playSongAThenB() throws Exception {
        startApp(0);
        connectPhone();
        // Command 2 carries a song line as text. A is sent before B, so A is the one awaited.
        phone.send(2, SONG_A);
        phone.send(2, SONG_B);
        awaitPlaying("Hd8-uT1oVr6");
    }

    /** Connects a phone remote and says hello. */
    Phone connectPhone() throws Exception {
        // Command 1 with no argument is the hello. Only the arrival of a code-1 reply is checked,
        // not its text.
        phone = new Phone();
        phone.send(1, null);
        assertTrue(phone.next(1) != null);
        return phone;
    }

    /**
     * Looks only at fields declared on the target's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Pass null as target for a static field, as resetSingletons does.
     */
    static void setField(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A phone remote: sends commands as ClientConnection reads them and collects the TV's replies. */
    class Phone {
        /**
         * Connects during construction, so the app's remote server must already be listening on
         * 6789, or the constructor throws.
         */
        final Socket socket = new Socket("localhost", 6789);
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        /**
         * Shared by the reader thread, which adds, and the test thread, which polls; the blocking
         * queue takes the concurrent access.
         */
        final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

        Phone() throws IOException {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            new Thread(() -> {
                try {
                    // Each reply starts with a code byte. Code 16 is followed by a 4-byte int and
                    // code 17 by one byte; any other code by a 4-byte length and that many UTF-8
                    // bytes. Code 16 with 42 is stored as "16 42". End of stream (-1) stops the
                    // loop.
                    for (int code; (code = in.read()) != -1; ) {
                        if (code == 16 || code == 17) {
                            replies.add(code + " " + (code == 16 ? in.readInt() : in.read()));
                        } else {
                            final byte[] data = new byte[in.readInt()];
                            in.readFully(data);
                            replies.add(code + " " + new String(data, StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        /** Sends a command with no argument, an int, or a text. */
        void send(int command, Object argument) throws IOException {
            // Only the low 8 bits of command are sent. An Integer follows as 4 big-endian bytes,
            // any other object as the length-prefixed UTF-8 of its toString, and null sends the
            // command byte alone.
            out.write(command);
            if (argument instanceof Integer) {
                out.writeInt((Integer) argument);
            } else if (argument != null) {
                final byte[] data = argument.toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
        }

        /** Waits for a reply with this code and text. */
        void expect(int code, String text) throws InterruptedException {
            // Drops replies with this code whose text differs. Each next call has its own timeout,
            // so the wait ends in fail once no reply with this code arrives.
            while (!next(code).equals(text)) {
                // an earlier reply
            }
        }

        /** The text of the next reply with this code, skipping others. */
        String next(int code) throws InterruptedException {
            // Only an empty poll steps the looper (20 ms). Replies with other codes are dropped
            // without stepping but still use up one of the 3000 tries, so the timeout is at most
            // 60 s of app time.
            for (int i = 0; i < 3000; i++) {
                final String reply = replies.poll();
                if (reply == null) {
                    Host.step(activity, 20);
                } else if (reply.startsWith(code + " ")) {
                    return reply.substring(reply.indexOf(' ') + 1);
                }
            }
            // fail throws, so the return only satisfies the compiler.
            fail("no reply " + code);
            return null;
        }
    }
}
