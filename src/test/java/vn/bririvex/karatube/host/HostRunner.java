package vn.bririvex.karatube.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import stubs.server.StubServer;
import vn.bririvex.karatube.MainActivity;

/**
 * The start: runs the app on this host for -Dkaratube.seconds=N, printing what the screen shows as
 * it changes. TV remote keys are read from target/keys.txt, one a line (a KeyEvent name without
 * KEYCODE_, or yes/no for the open dialog's buttons). Not a test: run it with -Dtest=HostRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    @Test
    public void run() throws Exception {
        final long end = System.currentTimeMillis() + 1000 * Long.getLong("karatube.seconds", 0);
        final File keys = new File("target/keys.txt");
        keys.delete();
        keys.createNewFile();
        final StubServer server = Host.startServer(new File("stubs/server/config.txt"));
        final ActivityController<MainActivity> controller = Host.launch();
        final MainActivity activity = controller.get();
        System.out.println("karatube: running; keys go to " + keys.getAbsolutePath());
        String shown = "";
        int toasts = 0;
        long last = System.currentTimeMillis();
        try (BufferedReader keyReader = new BufferedReader(new FileReader(keys))) {
            while (System.currentTimeMillis() < end && !activity.isFinishing()) {
                final long now = System.currentTimeMillis();
                Host.step(activity, now - last);
                last = now;
                for (String key; (key = keyReader.readLine()) != null; ) {
                    key = key.trim();
                    System.out.println("key: " + key);
                    if (key.equals("yes") || key.equals("no")) {
                        Host.answer(key.equals("yes"));
                    } else if (!key.isEmpty()) {
                        Host.pressKey(activity, key.toUpperCase());
                    }
                }
                if (ShadowToast.shownToastCount() != toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("toast: " + Host.toast());
                }
                final String screen = Host.screen(activity);
                if (!screen.equals(shown)) {
                    shown = screen;
                    System.out.print("---\n" + screen);
                }
                Thread.sleep(45);
            }
        }
        System.out.println(activity.isFinishing() ? "karatube: the app closed" : "karatube: time is up");
        controller.pause().stop().destroy();
        server.stop();
    }
}
