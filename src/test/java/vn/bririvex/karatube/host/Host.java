/*
 * Static helpers that play Android's part for tests and HostRunner. startServer runs a StubServer
 * and points the karatube.youtube property at it. launch grants permissions, fixes media durations
 * and builds MainActivity, and step advances the paused main looper. The one piece of shared
 * state, surfaceShown, is reset by launch and updated by showSurface around every looper task, so
 * the surface callbacks fire once each time the video view becomes visible. text and screen read
 * what is drawn: text through a private field by reflection, screen by joining the visible parts
 * into lines.
 */
package vn.bririvex.karatube.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import stubs.server.StubServer;
import vn.bririvex.karatube.MainActivity;
import vn.bririvex.karatube.R;

/**
 * What Android and the user do around MainActivity on this host: the stand-in server, the
 * permission answer, the activity's start, the main looper, the surface, keys and the screen.
 */
public final class Host {
    /**
     * Whether the video view was visible at the last check. Only a change from false to true
     * creates the surface.
     */
    private static boolean surfaceShown;

    private Host() {
    }

    /** Starts the stand-in server with the given config and points the YouTube origin at it. */
    public static StubServer startServer(File config) throws IOException {
        // Each call makes a new server on the fixed StubServer.PORT, so the previous one must have
        // been stopped first.
        final StubServer server = new StubServer(StubServer.PORT, new File("stubs/server/catalog.txt"), config);
        server.start();
        // Set after start. This overrides any earlier value, which is why a caller with its own
        // origin sets it afterwards.
        System.setProperty("karatube.youtube", "http://localhost:" + StubServer.PORT);
        return server;
    }

    /** Grants both permissions as a user answering the dialog would, then starts MainActivity. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        // Waits first, so the new activity's remote server can bind 6789 after a previous activity
        // has released it.
        awaitRemotePortFree();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // the device decodes the score sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Reset so the new activity's first visible frame counts as newly shown. The provider set
        // above gives every media source 1000 ms and no preparation delay.
        surfaceShown = false;
        // setup takes the activity through create, start, resume and becoming visible before
        // returning.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** An activity destroyed before closes its remote server on a thread of its own: waits up to 2 s for it. */
    public static void awaitRemotePortFree() throws InterruptedException {
        // 100 tries of 20 ms make the 2 s limit. After that it returns quietly even if the port is
        // still taken.
        for (int i = 0; i < 100 && !portFree(6789); i++) {
            Thread.sleep(20);
        }
    }

    private static boolean portFree(int port) {
        // SO_REUSEADDR must be set before bind, so that a port left in TIME_WAIT still counts as
        // free. try-with-resources closes the test socket either way.
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lets background threads run for a moment, then runs the main looper task by task with its
     * clock moved on by millis, creating the surface each time the SurfaceView turns visible.
     */
    public static void step(Activity activity, long millis) throws InterruptedException {
        // The real 5 ms sleep lets the server and phone threads post their results before the
        // looper runs.
        Thread.sleep(5);
        showSurface(activity);
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // end is fixed from the clock at entry. With uptime 1000 and millis 50, tasks due at 1020
        // and 1070 give end 1050, so only the first task runs.
        final long end = SystemClock.uptimeMillis() + millis;
        // A next time of 0 means nothing is scheduled and ends the loop. The surface is rechecked
        // after every task, since any task may show the view.
        for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) > 0 && next <= end; ) {
            looper.runOneTask();
            showSurface(activity);
        }
        // Tops the clock up to end, so each call moves it by exactly millis however many tasks
        // ran.
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    private static void showSurface(Activity activity) {
        final SurfaceView view = activity.findViewById(R.id.defaultSurfaceView);
        final boolean shown = view != null && view.getVisibility() == View.VISIBLE;
        // Fires only on a hidden-to-visible change: shown, hidden and shown again creates twice,
        // while staying visible creates once.
        final boolean created = shown && !surfaceShown;
        surfaceShown = shown;
        if (created) {
            // Calls every callback registered on Robolectric's fake holder, with the view's
            // holder, as Android would when the surface appears.
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(view.getHolder());
            }
        }
    }

    /** Hands a TV remote key (a KeyEvent name without KEYCODE_) to the activity, as Android does. */
    public static void pressKey(Activity activity, String name) {
        // Sends only ACTION_DOWN, with no key up. A name KeyEvent does not know maps to
        // KEYCODE_UNKNOWN.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + name)));
    }

    /** Presses the open dialog's yes (positive) or no (negative) button. */
    public static void answer(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main tasks due now, so the click's effects are done before answer returns; the
        // clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text an outlined StrokeTextView or StrokeMessageView draws. */
    public static String text(View view) {
        try {
            // Only a field named text on the view's own class is read. Any other view ends in
            // IllegalStateException, and a null text reads as "".
            final Field field = view.getClass().getDeclaredField("text");
            field.setAccessible(true);
            final Object text = field.get(view);
            return text == null ? "" : text.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: header, video, message, score and the open dialog. */
    public static String screen(Activity activity) {
        // Only visible parts add lines, and an empty message adds none, so HostRunner can spot any
        // change by comparing whole strings.
        final StringBuilder sb = new StringBuilder();
        if (activity.findViewById(R.id.header).getVisibility() == View.VISIBLE) {
            sb.append("header: ").append(text(activity.findViewById(R.id.headerText))).append('\n');
        }
        if (activity.findViewById(R.id.defaultSurfaceView).getVisibility() == View.VISIBLE) {
            sb.append("video: ").append(((MainActivity) activity).isPlaying() ? "playing" : "stopped").append('\n');
        }
        final String message = text(activity.findViewById(R.id.lblMessage));
        if (!message.isEmpty()) {
            sb.append("message: ").append(message).append('\n');
        }
        if (activity.findViewById(R.id.viewScore).getVisibility() == View.VISIBLE) {
            sb.append("score: ").append(((TextView) activity.findViewById(R.id.lblScore)).getText()).append('\n');
        }
        // The latest dialog may already be dismissed, hence the isShowing check. A title is shown
        // only for an AlertDialog.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final TextView body = dialog.findViewById(android.R.id.message);
            sb.append("dialog: ").append(dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : "")
                    .append(" | ").append(body == null ? "" : body.getText()).append('\n');
        }
        return sb.toString();
    }

    /** The latest toast's text, or null when none has been shown. */
    public static String toast() {
        // Checked first so that no toast gives null.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }
}
