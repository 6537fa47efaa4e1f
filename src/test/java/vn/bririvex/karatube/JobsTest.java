/*
 * Drives whole features end to end under Robolectric. Each test starts MainActivity through
 * TvTestBase helpers: startApp with a stream source, launch with numbered config settings, or
 * Host.launch. It then acts as the phone remote by sending and reading Phone frames identified by
 * command numbers, or as the TV remote with Host.pressKey, or through lifecycle calls. Main-thread
 * work moves on through advance, await, Host.step and explicit looper steps. Checks read screen
 * text, toasts, files under ThisApplication.appFolder and player state. Tests that start the app
 * twice call stopAll between the starts.
 */
package vn.bririvex.karatube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import vn.bririvex.karatube.host.Host;

/** One test a job of the app, through MainActivity as Android and the phone remote drive it. */
public class JobsTest extends TvTestBase {
    /**
     * What the phone receives as favourites on hello when the config supplies them: one
     * id;title;artist;thumbnail line per song, joined by newlines with no trailing newline.
     */
    static final String FAVOURITES = "kT3vQx9LmA1;Karaoke Hạ Trắng - Khánh Ly (Beat chuẩn);Khánh Ly;https://img.youtube.com/vi/kT3vQx9LmA1/mqdefault.jpg\n"
            + "m9Xf-Ld3QsE;Karaoke Mưa Hồng - Hồng Nhung (Beat chuẩn);Hồng Nhung;https://img.youtube.com/vi/m9Xf-Ld3QsE/mqdefault.jpg";

    @Test
    public void startLoadsTheConfigAndPlaysTheDefaultVideo() throws Exception {
        // Uses stream source 0; the default video id from the config must have reached
        // ThisApplication.CURRENT_CONFIG.
        startApp(0);
        assertEquals(DEFAULT_VIDEO, ThisApplication.CURRENT_CONFIG.defaultVideoId);
        // The startup dialog is gone by the time startApp returns, and the app folder exists on
        // external storage.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "vn.bririvex.karatube").isDirectory());
        // Five seconds in, with nothing queued, the header shows the prompt to choose a song.
        advance(5000);
        assertEquals("VUI LÒNG CHỌN BÀI HÁT", header());
    }

    @Test
    public void refusedPermissionsCloseTheApp() {
        // A plain Robolectric build grants no permission, so the request with code 200 can be
        // answered by hand; denying both permissions must finish the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableConfigShowsInitErrorAndOkExits() throws Exception {
        // Host.launch with no settings leads to the cannot-start dialog, and answering OK finishes
        // the activity.
        controller = Host.launch();
        activity = controller.get();
        await(() -> Host.screen(activity).contains("dialog: Karatube | Không thể khởi động ứng dụng"));
        Host.answer(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnsupportedDeviceIsToldSoAndOkExits() throws Exception {
        // With setting 5 as a dash, the unsupported-device dialog shows and nothing listens on the
        // remote port 6789.
        launch("5=-");
        await(() -> Host.screen(activity).contains("dialog: Karatube | Thiết bị này không được hỗ trợ."));
        // no run(): no remote server
        assertThrows(ConnectException.class, () -> new Socket("localhost", 6789).close());
        Host.answer(true);
        assertTrue(activity.isFinishing());
    }

    /** Starts with a newer version announced and runs the main looper until the update dialog shows. */
    private File launchUntilUpdateDialog(String... settings) throws Exception {
        // AsyncTasks queued during launch are collected here instead of running. The executor is
        // restored right after launch, and only the first held task is then run, on the test
        // thread.
        final List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        launch(settings);
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.get(0).run();
        // Steps the main looper one task at a time, sleeping 1 ms so background work can post, for
        // at most 5000 rounds until the update dialog is on screen. The loop ends quietly if the
        // dialog never shows.
        for (int i = 0; i < 5000 && !Host.screen(activity).contains("dialog: Cập nhật ứng dụng"); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Where the update lands; callers check its size or its absence.
        return new File(ThisApplication.appFolder + "karatube-update.apk");
    }

    @Test
    public void newerVersionIsDownloadedWithProgressThenSignatureChecked() throws Exception {
        // Setting 7 at 2 is the newer version that the helper's dialog depends on; progress is
        // then awaited as a percent in the dialog text.
        final File update = launchUntilUpdateDialog("7=2");
        for (int i = 0; i < 5000 && !Host.screen(activity).contains("%"); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The pattern needs the dialog title, a pipe, the downloading text, digits and a percent
        // sign; (?s) lets .* cross the line breaks in the screen text.
        assertTrue(Host.screen(activity).matches("(?s).*dialog: Cập nhật ứng dụng \\| Đang tải \\d+%.*"));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The dialog closes only once the download ends, and the file then holds all 2000000
        // bytes.
        assertEquals(2000000, update.length());
        // the stand-in's file is not signed like the app: no installer
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the update path, the default video still starts.
        await(() -> activity.isPlaying());
    }

    @Test
    public void cancelledOrFailedUpdateClosesTheDialog() throws Exception {
        final File update = launchUntilUpdateDialog("7=2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button has cancelled the download part-way. Two seconds later no dialog
        // remains and the file is shorter than the full 2000000 bytes.
        advance(2000);
        assertFalse(Host.screen(activity).contains("dialog"));
        assertTrue(update.length() < 2000000);
        // stopped once the default video plays, as onPause then releases the player
        await(() -> activity.isPlaying());
        stopAll();

        // A second start in the same test, after stopAll. Setting 9 points the update at a path
        // the local server doesn't have, so the failure closes the dialog and leaves no update
        // file.
        launchUntilUpdateDialog("7=2", "9=http://localhost:8765/missing");
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(update.exists());
        await(() -> activity.isPlaying());
    }

    @Test
    public void discoveryIsAnsweredToAPhoneOnAnotherNetwork() throws Exception {
        // Waits up to 3 s (60 rounds of 50 ms) for UDP port 6790 to be free, since an earlier
        // test's app may still hold it.
        for (int i = 0; i < 60 && !udpPortFree(6790); i++) {
            Thread.sleep(50);
        }
        startApp(0);
        // Builds network namespace ktphone, joined to the host by the veth pair ktv0/ktv1 on a /30
        // subnet, with the host end first and the phone end second. This makes the remote run from
        // its own network stack, and it needs the right to run ip.
        final String[] setup = {"netns add ktphone", "link add ktv0 type veth peer name ktv1", "link set ktv1 netns ktphone",
            "addr add 10.231.7.1/30 dev ktv0", "link set ktv0 up", "-n ktphone addr add 10.231.7.2/30 dev ktv1",
            "-n ktphone link set ktv1 up"};
        try {
            for (String command : setup) {
                // Each ip command must exit 0 and is named in the failure message, so a failing
                // step stops the test before the phone runs.
                assertEquals(command, 0, new ProcessBuilder(("ip " + command).split(" ")).inheritIO().start().waitFor());
            }
            // Runs the remote's source file inside the namespace with the single-file java
            // launcher and asks it to discover the TV at the host end's address. Stderr is merged
            // so that errors show up in the compared output.
            final Process phone = new ProcessBuilder("ip", "netns", "exec", "ktphone", System.getProperty("java.home") + "/bin/java",
                    "stubs/remote/Remote.java", "--host", "10.231.7.1", "discover").redirectErrorStream(true).start();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Keeps collecting output until the process has exited and nothing is left buffered,
            // stepping the activity 50 ms each round.
            while (phone.isAlive() || phone.getInputStream().available() > 0) {
                phone.getInputStream().transferTo(output);
                Host.step(activity, 50);
            }
            // The exact line the remote prints: the address the answer came from and the TV's
            // name.
            assertEquals("discovered 10.231.7.1: KARATUBE-STUB-TV\n", output.toString(StandardCharsets.UTF_8));
        } finally {
            // Runs even when setup fails. Deleting the namespace destroys ktv1 inside it, and with
            // it its veth peer ktv0.
            new ProcessBuilder("ip", "netns", "del", "ktphone").start().waitFor();
        }
    }

    /**
     * True when a socket can be bound to the port, closing it at once; any bind failure counts as
     * taken.
     */
    private static boolean udpPortFree(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void helloSendsFavouritesStatusSongAndQueueAndVersionIsTheAppsVersion() throws Exception {
        startApp(0);
        phone = new Phone();
        // Command 1 is hello. It is answered with favourites on 1, playing state 1 on 17, an empty
        // current song on 18 and an empty queue on 10.
        phone.send(1, null);
        assertEquals(FAVOURITES, phone.next(1));
        assertEquals("1", phone.next(17));
        assertEquals("", phone.next(18));
        assertEquals("", phone.next(10));
        // Command 16 asks for the version, and the reply is 1.
        phone.send(16, null);
        assertEquals("1", phone.next(16));
    }

    @Test
    public void anAddedSongPlaysAtOnceAndLaterOnesQueueRegisteredOrNext() throws Exception {
        startApp(0);
        connectPhone();
        // Into an empty queue, command 2 starts the song at once and reports it as current on 18.
        phone.send(2, SONG_A);
        awaitPlaying("Hd8-uT1oVr6");
        phone.expect(18, SONG_A);
        assertEquals("Đã đăng ký Karaoke Biển Nhớ - Tuấn Ngọc (Beat chuẩn) - Tuấn Ngọc", Host.toast());
        // Command 2 puts B at the end, while command 3 puts C in front of it, so the queue reads C
        // then B; command 3 also has its own toast.
        phone.send(2, SONG_B);
        phone.send(3, SONG_C);
        phone.expect(10, SONG_C + "\n" + SONG_B);
        assertEquals("Ưu tiên Karaoke Mưa Hồng - Hồng Nhung (Beat chuẩn) - Hồng Nhung", Host.toast());
    }

    @Test
    public void pausePlayRestartAndNextFromThePhone() throws Exception {
        playSongAThenB();
        advance(5000);
        // Command 5 pauses and is echoed as playing 0 on 17. Twenty seconds of pause leave the
        // song stopped and still current, with the pause message shown.
        phone.send(5, null);
        phone.expect(17, "0");
        advance(20000);
        assertEquals("Tạm dừng", message());
        assertFalse(activity.isPlaying());
        assertEquals(SONG_A, SongQueue.getInstance().getCurrent().toString());
        // Command 4 resumes, clears the message and reports 1.
        phone.send(4, null);
        phone.expect(17, "1");
        assertEquals("", message());
        assertTrue(activity.isPlaying());
        advance(8000);
        // Command 15 restarts the current song: the position goes back under 3 s, A stays current
        // and B stays next.
        phone.send(15, null);
        await(() -> activity.isPlaying() && activity.getPosition() < 3000);
        assertEquals(SONG_A, SongQueue.getInstance().getCurrent().toString());
        assertEquals(SONG_B, SongQueue.getInstance().getNext().toString());
        advance(3000);
        // Command 6 skips to the next song.
        phone.send(6, null);
        awaitPlaying("pL5sGc_7wYn");
    }

    @Test
    public void queueEditsMoveUpToFrontAndRemove() throws Exception {
        // A fourth song whose thumbnail field is a dash.
        final String songD = "kT3vQx9LmA1;Karaoke Hạ Trắng - Khánh Ly (Beat chuẩn);Khánh Ly;-";
        startApp(0);
        connectPhone();
        // A plays at once, which leaves B, C and D queued.
        for (String song : new String[] {SONG_A, SONG_B, SONG_C, songD}) {
            phone.send(2, song);
        }
        phone.expect(10, SONG_B + "\n" + SONG_C + "\n" + songD);
        // Indexes from the phone count from 0 over the queued songs. So 7 with 1 moves C up past
        // B, 8 with 2 takes D to the front, and 9 with 1 removes C.
        phone.send(7, 1);
        phone.expect(10, SONG_C + "\n" + SONG_B + "\n" + songD);
        phone.send(8, 2);
        phone.expect(10, songD + "\n" + SONG_C + "\n" + SONG_B);
        phone.send(9, 1);
        phone.expect(10, songD + "\n" + SONG_B);
        // None of these edits touches the current song A.
        awaitPlaying("Hd8-uT1oVr6");
    }

    @Test
    public void volumeKeysOfThePhoneShowTheVolumeForThreeSeconds() throws Exception {
        startApp(0);
        connectPhone();
        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The checks are relative to the starting music volume, whatever it is.
        final int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Command 12 raises the music stream by one step and shows the new level. The message is
        // gone after 3.1 s, and command 13 lowers the volume back.
        phone.send(12, null);
        await(() -> message().equals("Âm lượng " + (volume + 1)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        advance(3100);
        assertEquals("", message());
        phone.send(13, null);
        await(() -> message().equals("Âm lượng " + volume));
    }

    @Test
    public void searchRepliesWithTheMatchingSongs() throws Exception {
        startApp(0);
        connectPhone();
        // Command 19 carries the query, and its reply comes back on 19.
        phone.send(19, "karaoke khánh ly");
        final String[] lines = phone.next(19).split("\n");
        assertEquals(2, lines.length);
        for (String line : lines) {
            // Each result is id;title;artist;thumbnail;-1, and the backreference \1 requires the
            // thumbnail to contain the same 11-character id.
            assertTrue(line, line.matches("([\\w-]{11});Karaoke [^;]+ - Khánh Ly \\(Beat chuẩn\\);Khánh Ly;https://img.youtube.com/vi/\\1/mqdefault.jpg;-1"));
        }
    }

    @Test
    public void playCountsFollowFavouritesAndAreSaved() throws Exception {
        startApp(0);
        connectPhone();
        // Command 20 records a play of B; the reply on 20 lists the favourites first, then songs
        // that have plays.
        phone.send(20, SONG_B);
        assertEquals(FAVOURITES + "\n" + SONG_B, phone.next(20));
        final File saved = new File(ThisApplication.appFolder + "favorite.txt");
        // favorite.txt holds only play records, each a song line, a tab and a count, without the
        // favourites.
        assertEquals(SONG_B + "\t1", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Command 21 removes B's record. The reply still comes on 20, and the file is left empty.
        phone.send(21, SONG_B);
        assertEquals(FAVOURITES, phone.next(20));
        assertEquals("", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutFavouritesOrCountsThePhoneGetsTheKaraokeResults() throws Exception {
        // With setting 4 a dash and no plays, hello sends the six-line search result for karaoke
        // in place of favourites.
        launch("4=-");
        await(() -> activity.isPlaying());
        phone = new Phone();
        phone.send(1, null);
        final String favourites = phone.next(1);
        assertEquals(6, favourites.split("\n").length);
        assertEquals(YoutubeSearcher.getInstance().search("karaoke"), favourites);
    }

    @Test
    public void songsPlayFromEitherStreamSourceAndFailuresSkip() throws Exception {
        // Both stream sources must behave alike; stopAll ends each round before the next start.
        for (int source = 0; source < 2; source++) {
            startApp(source);
            connectPhone();
            // An id the server can't serve gives the skip toast, and playback moves on.
            phone.send(2, "zzzzzzzzzzz;Nope;Nobody;-");
            await(() -> "Lỗi phát bài hát Nope - Nobody, chuyển qua bài kế tiếp.".equals(Host.toast()));
            phone.send(2, SONG_A);
            phone.send(2, SONG_B);
            awaitPlaying("Hd8-uT1oVr6");
            final File audio = new File(ThisApplication.appFolder + "Hd8-uT1oVr6.audio");
            // The player gets the downloaded audio file's path and a video URL carrying itag 136.
            assertEquals(audio.getPath(), field(activity, "pendingAudioUrl"));
            assertTrue(field(activity, "pendingVideoUrl").toString().contains("itag=136"));
            // The audio file holds all 120000 bytes (4000 × 30).
            assertEquals(4000 * 30, audio.length());
            assertEquals("KARAOKE BIỂN NHỚ - TUẤN NGỌC (BEAT CHUẨN) - TUẤN NGỌC", header());
            // After 21 s, the header has moved on to song B.
            advance(21000);
            assertEquals("KARAOKE BÈO DẠT MÂY TRÔI - QUANG LÊ (BEAT CHUẨN) - QUANG LÊ", header());
            stopAll();
        }
    }

    @Test
    public void aFinishedSongIsCountedScoredAndFollowedByTheNext() throws Exception {
        playSongAThenB();
        final View scoreView = activity.findViewById(R.id.viewScore);
        final TextView score = activity.findViewById(R.id.lblScore);
        // Twenty-nine seconds in, A has ended and the score view shows; its play is already
        // recorded and sent on 20 after the favourites.
        advance(29000);
        await(() -> scoreView.getVisibility() == View.VISIBLE);
        assertEquals(FAVOURITES + "\n" + SONG_A, phone.next(20));
        // An array cell, so the lambda can keep the highest score seen while it polls until the
        // view hides.
        final int[] highest = {0};
        await(() -> {
            if (score.getText().length() > 0) {
                highest[0] = Math.max(highest[0], Integer.parseInt(score.getText().toString()));
            }
            return scoreView.getVisibility() == View.GONE;
        });
        // The best score shown must lie between 70 and 100, and B plays after the score.
        assertTrue(String.valueOf(highest[0]), highest[0] >= 70 && highest[0] <= 100);
        awaitPlaying("pL5sGc_7wYn");
    }

    @Test
    public void tvRemoteKeysControlPlayback() throws Exception {
        playSongAThenB();
        // Pause, play, play-pause, D-pad center, stop and Enter each toggle playback, and pausing
        // shows the pause message.
        Host.pressKey(activity, "MEDIA_PAUSE");
        assertFalse(activity.isPlaying());
        assertEquals("Tạm dừng", message());
        Host.pressKey(activity, "MEDIA_PLAY");
        assertTrue(activity.isPlaying());
        assertEquals("", message());
        Host.pressKey(activity, "MEDIA_PLAY_PAUSE");
        assertFalse(activity.isPlaying());
        Host.pressKey(activity, "DPAD_CENTER");
        assertTrue(activity.isPlaying());
        Host.pressKey(activity, "MEDIA_STOP");
        assertFalse(activity.isPlaying());
        Host.pressKey(activity, "ENTER");
        assertTrue(activity.isPlaying());
        // dispatchKeyEvent returns false for volume up, so the activity leaves that key
        // unconsumed.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        Host.pressKey(activity, "MEDIA_NEXT");
        awaitPlaying("pL5sGc_7wYn");
        // the last song skipped: the default video's streams arrive before the looper runs again
        advance(3000);
        // Next on the last song empties the queue and leaves playback running.
        Host.pressKey(activity, "MEDIA_NEXT");
        Thread.sleep(500);
        await(() -> SongQueue.getInstance().isEmpty() && activity.isPlaying());
    }

    @Test
    public void withTheRemotePortTakenTheTvKeysStillWork() throws Exception {
        // Waits for the remote port first so this test's own socket can take 6789; the app then
        // can't use it, but the TV keys must still pause.
        Host.awaitRemotePortFree();
        try (ServerSocket taken = new ServerSocket(6789)) {
            startApp(0);
            Host.pressKey(activity, "MEDIA_PAUSE");
            assertEquals("Tạm dừng", message());
        }
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        startApp(0);
        // BACK opens the exit dialog, and answering no leaves the activity running with no dialog.
        // ESCAPE opens the same dialog, where yes finishes the activity.
        Host.pressKey(activity, "BACK");
        assertTrue(Host.screen(activity).contains("dialog: Karatube | Bạn muốn thoát ứng dụng?"));
        Host.answer(false);
        assertFalse(activity.isFinishing());
        assertFalse(Host.screen(activity).contains("dialog"));
        Host.pressKey(activity, "ESCAPE");
        Host.answer(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingReleasesThePlayerAndClearsTheCacheAndComingBackPlaysTheSongAgain() throws Exception {
        startApp(0);
        connectPhone();
        phone.send(2, SONG_A);
        awaitPlaying("Hd8-uT1oVr6");
        final File audio = new File(ThisApplication.appFolder + "Hd8-uT1oVr6.audio");
        assertTrue(audio.exists());
        // Pausing stops playback and deletes the cached audio; resuming plays the same song again.
        controller.pause();
        assertFalse(activity.isPlaying());
        assertFalse(audio.exists());
        controller.resume();
        awaitPlaying("Hd8-uT1oVr6");
    }

    @Test
    public void outlinedTextViewsSizeThemselvesFromTheirAttributes() throws Exception {
        // A plain Robolectric build; only the views are measured here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        final StrokeTextView header = activity.findViewById(R.id.headerText);
        // A height spec of 0 is UNSPECIFIED with size 0, so each view reports its own content
        // height.
        header.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), 0);
        // 28sp text, 3dp stroke on each side, line spacing of a fifth of the text size above and below
        assertEquals(506, header.getMeasuredWidth());
        assertEquals(28 + 6 + 10, header.getMeasuredHeight());
        final StrokeMessageView message = activity.findViewById(R.id.lblMessage);
        // Two lines, so the height covers a second line.
        message.setText("một\nhai");
        message.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), 0);
        assertEquals(2 * 40 + 3 * 6 + 2 * 8, message.getMeasuredHeight());
    }
}
