/*
 * Drives MainActivity in real time for manual use. Each pass steps the looper by the wall-clock
 * time since the last pass and applies any lines newly appended to target/keys.txt. It then prints
 * a toast or a screen dump to standard error only when it differs from the last one printed. The
 * loop ends when karatube.seconds runs out or the activity finishes, after which the activity is
 * destroyed and the StubServer stopped.
 */
package vn.bririvex.karatube.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.server.StubServer;
import vn.bririvex.karatube.MainActivity;
import vn.bririvex.karatube.ThisApplication;

/**
 * The start: runs the app on this host for -Dkaratube.seconds=N, printing what the screen shows as
 * it changes. TV remote keys are read from target/keys.txt, one a line (a KeyEvent name without
 * KEYCODE_, yes/no for the open dialog's buttons, leave/return for HOME and coming back). Not a
 * test: run it with -Dtest=HostRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    @Test
    public void run() throws Exception {
        // a stream of its own: the app's alert() closes System.out
        final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
        // Defaults to 0 seconds, which skips the loop entirely; -Dkaratube.seconds=60 gives 60000
        // ms.
        final long end = System.currentTimeMillis() + 1000 * Long.getLong("karatube.seconds", 0);
        final File keys = new File("target/keys.txt");
        // Emptied at start so keys from an earlier run are not replayed.
        keys.delete();
        keys.createNewFile();
        final StubServer server = Host.startServer(new File("stubs/server/config.txt"));
        final ActivityController<MainActivity> controller = Host.launch();
        final MainActivity activity = controller.get();
        out.println("karatube: running; keys go to " + keys.getAbsolutePath());
        String shown = "";
        int toasts = 0;
        long last = System.currentTimeMillis();
        boolean away = false;
        // The reader keeps its position: readLine gives null at the current end, and lines
        // appended later are picked up on a following pass.
        try (BufferedReader keyReader = new BufferedReader(new FileReader(keys))) {
            while (System.currentTimeMillis() < end && !activity.isFinishing()) {
                final long now = System.currentTimeMillis();
                // Steps by the real time since the last pass, about 50 ms with the 45 ms sleep and
                // step's 5 ms, keeping the app clock near wall time.
                Host.step(activity, now - last);
                last = now;
                for (String key; (key = keyReader.readLine()) != null; ) {
                    key = key.trim();
                    out.println("key: " + key);
                    if (key.equals("yes") || key.equals("no")) {
                        Host.answer(key.equals("yes"));
                    } else if (key.equals("leave") && !away) {
                        away = true;
                        // Pauses and stops as HOME would, then prints the player state and the
                        // .audio files in the app folder; a missing folder lists as "null".
                        controller.pause().stop();
                        out.println("left: player " + (activity.isPlaying() ? "playing" : "stopped") + "; cached audio: "
                                + Arrays.toString(new File(ThisApplication.appFolder).list((dir, name) -> name.endsWith(".audio"))));
                    } else if (key.equals("return") && away) {
                        away = false;
                        // Coming back goes through restart before resume, as Android does after
                        // stop.
                        controller.restart().resume();
                    } else if (!key.isEmpty()) {
                        // Upper-cased, so "dpad_center" and "DPAD_CENTER" press the same key.
                        Host.pressKey(activity, key.toUpperCase());
                    }
                }
                // Comparing counts prints each new batch of toasts once. Several toasts between
                // passes print only the latest.
                if (ShadowToast.shownToastCount() != toasts) {
                    toasts = ShadowToast.shownToastCount();
                    out.println("toast: " + Host.toast());
                }
                final String screen = Host.screen(activity);
                if (!screen.equals(shown)) {
                    shown = screen;
                    out.print("---\n" + screen);
                }
                Thread.sleep(45);
            }
        }
        out.println(activity.isFinishing() ? "karatube: the app closed" : "karatube: time is up");
        (away ? controller : controller.pause().stop()).destroy();
        server.stop();
    }
}
