/*
 * Robolectric tests that drive the player service through its binder and its start intents. bind
 * gives each test a freshly created service, and mp3 writes tiny MP3 files into a temporary
 * folder. Playback reports arrive on the main looper after loading on another thread, so tests
 * call waitFor before checking the state. advance then moves the looper clock to age the playback
 * position and fire end-of-track events. Checks cover the play state, index, elapsed and total
 * times, and the notification under id 218. They also read two recording shadows and private
 * fields read by reflection.
 */
package com.beltezo.kompilasilaguminang.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.beltezo.kompilasilaguminang.R;
import com.beltezo.kompilasilaguminang.dals.TrackDal;
import com.beltezo.kompilasilaguminang.models.DataMp3;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * These shadows replace RemoteViews.setImageViewResource and the transport-control methods with
 * recorders. As a result, those calls only leave traces in static fields that the tests read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExoPlayerServiceTest.PlayButton.class, ExoPlayerServiceTest.Transport.class})
public class ExoPlayerServiceTest {
    // A start command's action is this prefix followed by next, prev, play, startforeground or
    // stopforeground.
    private static final String ACTION = "com.beltezo.kompilasilaguminang.services.";

    /** Records the image that the notification's layouts give the play button. */
    @Implements(RemoteViews.class)
    public static class PlayButton {
        /**
         * Static and shared by all tests, so bind resets it to 0. Only the last image set on the
         * status_bar_play view is kept.
         */
        static int image;

        @Implementation
        protected void setImageViewResource(int viewId, int srcId) {
            if (viewId == R.id.status_bar_play) {
                image = srcId;
            }
        }
    }

    /** Records what reaches the media session's transport controls. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        /**
         * Holds the calls in the order they arrive. It is static, so bind clears it before each
         * test.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void play() {
            calls.add("play");
        }

        @Implementation
        protected void skipToNext() {
            calls.add("next");
        }

        @Implementation
        protected void skipToPrevious() {
            calls.add("prev");
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<ExoPlayerService> controller;
    private ExoPlayerService service;
    private HttpServer server;

    @Before
    public void bind() {
        // isPlaying is static on the service and survives between tests in the same JVM, so it is
        // reset before each new service is built.
        ExoPlayerService.isPlaying = false;
        PlayButton.image = 0;
        Transport.calls.clear();
        controller = Robolectric.buildService(ExoPlayerService.class).create();
        // The service is created and bound but never started. Every test calls it directly through
        // the instance the binder returns.
        service = ((ExoPlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Only tests that called serve set server. A delay of 0 frees the port at once.
            server.stop(0);
        }
    }

    /** Runs the main looper, where the player reports, until done or 5 s have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit. The sleep lets the loader thread finish, and
        // idle runs what that thread posted. When time runs out the loop just ends, and the
        // caller's assertions then fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An MP3 of ms milliseconds: one 128 kbit/s MPEG-1 layer III frame header, then silence. */
    private DataMp3 mp3(String name, int ms) throws IOException {
        File file = folder.newFile(name);
        // At 128 kbit/s, 16 bytes pass per millisecond, so ms * 16 bytes give the length. For 1000
        // ms that is 16000 bytes, and the duration reader gets (16000 - 0 - 0) * 8 / 128 = 1000.
        // The four header bytes sit at offset 0 and the rest are zeros.
        Files.write(file.toPath(), ByteBuffer.allocate(ms * 16).put(new byte[]{-1, -5, -112, 100}).array());
        // The download path is the key that TrackDal looks up when the service resolves a list
        // entry.
        return new DataMp3("Title " + name, "Name " + name, file.getPath(), "downloads/" + name);
    }

    private void play(Integer pos, DataMp3... tracks) throws InterruptedException {
        // The list is copied into a fresh ArrayList. Waiting for isPlay means the source has
        // loaded and playback has started before the test continues.
        service.play(new ArrayList<>(Arrays.asList(tracks)), pos);
        waitFor(service::isPlay);
    }

    private void command(String action) {
        // Passes flags 0 and start id 1, as the system would for a first start.
        service.onStartCommand(new Intent(ACTION + action), 0, 1);
    }

    private void advance(long ms) {
        // idleFor moves the looper clock, which is also what SystemClock.elapsedRealtime reads
        // here. The player's position therefore grows by ms, and an end-of-track callback due in
        // that span fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Notification notification() {
        // Returns the notification posted under id 218, or null when none is showing.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(218);
    }

    private String serve(DataMp3 track) throws IOException {
        byte[] body = Files.readAllBytes(new File(track.getPath()).toPath());
        // Port 0 makes the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the file's own name is served. Any other path, such as missing.mp3, matches no
        // context and gets a 404 from the server.
        server.createContext("/" + new File(track.getPath()).getName(), exchange -> {
            // Sending the real length lets the duration be worked out from it: 1500 ms of data is
            // 24000 bytes, which gives 1500.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL ends in a slash so callers can append the file name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void playsTheStoredRecordOfAListEntry() throws Exception {
        DataMp3 listed = mp3("listed.mp3", 1000);
        DataMp3 stored = mp3("stored.mp3", 2000);
        // Opening and closing once makes onCreate build the table before the raw insert below.
        TrackDal trackDal = new TrackDal(context);
        trackDal.getConnect();
        trackDal.close();
        SQLiteDatabase db = context.openOrCreateDatabase(TrackDal.DATABASE_NAME, 0, null);
        ContentValues values = new ContentValues();
        values.put("title", "Stored");
        values.put("name", "Kept");
        values.put("path", stored.getPath());
        // The stored row shares the listed entry's download path but points at the 2000 ms file.
        // The expected total of 2000 and the notification texts "Stored" and "Kept" show that the
        // stored record was played instead of the listed one.
        values.put("download_path", listed.getDownloadPath());
        db.insert(TrackDal.TABLE_TRACK, null, values);
        db.close();

        play(0, listed);

        assertTrue(service.isPlay());
        assertEquals(Integer.valueOf(0), service.getPosindexlagu());
        assertEquals(stored.getPath(), service.getTrack().getPath());
        assertEquals(2000, service.getTotalTime());
        assertEquals("Stored", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kept", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void playStopTogglesPlayback() throws Exception {
        play(0, mp3("a.mp3", 3000));
        // Elapsed time still reads 0 after 500 ms, which shows the clock stopped. After the play
        // command, 500 more ms read 500, so playback resumes from the paused position.
        service.playStop();
        advance(500);
        assertFalse(service.isPlay());
        assertEquals(0, service.getElapsedTime());

        command("play");
        advance(500);
        assertTrue(service.isPlay());
        assertEquals(500, service.getElapsedTime());
    }

    @Test
    public void nextWrapsAfterTheLastAndShufflesToAnotherTrack() throws Exception {
        // Starting at index 2 of 3 makes next wrap around to 0, and the service must not stop
        // itself doing so.
        play(2, mp3("a.mp3", 1000), mp3("b.mp3", 1000), mp3("c.mp3", 1000));
        command("next");
        waitFor(service::isPlay);
        assertEquals(Integer.valueOf(0), service.getPosindexlagu());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("Title a.mp3", service.getTrack().getTitle());

        service.setShuffle(true);
        // Ten shuffled skips must each land on a different index from the one before.
        for (int i = 0; i < 10; i++) {
            Integer before = service.getPosindexlagu();
            service.nextSong();
            assertNotEquals(before, service.getPosindexlagu());
        }
    }

    @Test
    public void previousWrapsBeforeTheFirst() throws Exception {
        play(0, mp3("a.mp3", 1000), mp3("b.mp3", 1000), mp3("c.mp3", 1000));
        command("prev");
        waitFor(service::isPlay);
        // prev from index 0 wraps to the last index, 2. The prevSong call after it then moves to
        // index 1, track b.
        assertEquals(Integer.valueOf(2), service.getPosindexlagu());
        service.prevSong();
        assertEquals("Title b.mp3", service.getTrack().getTitle());
    }

    @Test
    public void playTrackStreamsAUrlEntryAsGiven() throws Exception {
        DataMp3 remote = mp3("remote.mp3", 1500);
        // A URL entry that is streamed from the local server; its 1500 ms come from the content
        // length.
        DataMp3 url = new DataMp3("Remote", "Stream", serve(remote) + "remote.mp3", "downloads/r.mp3");
        play(0, mp3("a.mp3", 1000), url);

        service.playTrack(1);
        waitFor(service::isPlay);

        assertTrue(service.isPlay());
        // DataMp3 does not override equals, so this checks that the service plays the very object
        // from the list, not a copy.
        assertEquals(url, service.getTrack());
        assertEquals(1500, service.getTotalTime());
    }

    @Test
    public void callStatePausesAndIdleResumes() throws Exception {
        play(0, mp3("a.mp3", 3000));
        Intent ringing = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        Intent idle = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        context.sendBroadcast(ringing);
        advance(500);
        assertFalse(service.isPlay());
        // Ringing both pauses playback and removes the notification. Going back to idle resumes
        // and posts it again.
        assertNull(notification());
        assertEquals(0, service.getElapsedTime());

        context.sendBroadcast(idle);
        advance(500);
        assertTrue(service.isPlay());
        assertNotNull(notification());
        assertEquals(500, service.getElapsedTime());

        // Losing audio focus pauses; regaining it resumes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(context.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        // The focus listener is called directly, so the pause takes effect without any looper
        // idling.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlay());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlay());

        // pause acts only while playing: paused by playStop, its notification stays, and a call
        // that ends does not resume it.
        service.playStop();
        // pause is called while already paused.
        service.pause();
        assertNotNull(notification());
        context.sendBroadcast(ringing);
        context.sendBroadcast(idle);
        advance(500);
        assertFalse(service.isPlay());
    }

    @Test
    public void seekMovesTheElapsedTime() throws Exception {
        play(0, mp3("a.mp3", 3000));
        advance(500);
        assertEquals(500, service.getElapsedTime());
        service.seek(2000);
        advance(300);
        // Seeking to 2000 and then playing 300 ms gives 2000 + 300 = 2300. The total stays 3000.
        assertEquals(2300, service.getElapsedTime());
        assertEquals(3000, service.getTotalTime());
    }

    @Test
    public void endOfTrackRepeatsMovesOnOrStops() throws Exception {
        play(0, mp3("a.mp3", 1000), mp3("b.mp3", 1000));
        // Mode 2 should replay the same track: once its 1000 ms end, playback restarts at index 0.
        service.setReplaying(2);
        advance(1000);
        assertTrue(service.isPlay());
        assertEquals(Integer.valueOf(0), service.getPosindexlagu());
        assertEquals(1, service.getElapsedTime());

        service.setReplaying(1);
        // The replayed track already reads 1 ms, so 999 more reach its 1000 ms end. Mode 1 then
        // moves on to index 1.
        advance(999);
        waitFor(service::isPlay);
        assertTrue(service.isPlay());
        assertEquals(Integer.valueOf(1), service.getPosindexlagu());

        // Mode 0 should stop at the end of the track: the index stays 1 and the elapsed time stays
        // at the 1000 ms duration.
        service.setReplaying(0);
        advance(1000);
        assertFalse(service.isPlay());
        assertEquals(Integer.valueOf(1), service.getPosindexlagu());
        assertEquals(1000, service.getElapsedTime());
    }

    @Test
    public void notificationFollowsThePlayerAndCanBeHidden() throws Exception {
        service.play(new ArrayList<>(Arrays.asList(mp3("a.mp3", 3000))), 0);
        // While the track is still loading, the play button shows circle_bg_white. Once playing it
        // shows the pause image, and after playStop it shows the play image.
        assertEquals(R.drawable.circle_bg_white, PlayButton.image);
        waitFor(service::isPlay);
        assertEquals(R.drawable.apollo_holo_dark_pause, PlayButton.image);
        service.playStop();
        assertEquals(R.drawable.apollo_holo_dark_play, PlayButton.image);
        assertNotNull(notification().getLargeIcon());
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel("com.example.simpleapp"));

        // Passing false removes the notification and startforeground posts it again. Passing false
        // and then true leaves it posted.
        service.setPlayAfterBuffering(false);
        assertNull(notification());
        command("startforeground");
        assertNotNull(notification());
        service.setPlayAfterBuffering(false);
        service.setPlayAfterBuffering(true);
        assertNotNull(notification());
    }

    @Test
    public void closeStopsAndReleasesUntilTheNextPlay() throws Exception {
        DataMp3 track = mp3("a.mp3", 3000);
        play(0, track);
        // stopforeground should stop playback, remove the notification, release the Wi-Fi lock and
        // make the service stop itself. A later play must still work.
        command("stopforeground");
        advance(500);

        assertFalse(service.isPlay());
        assertEquals(1, service.getElapsedTime());
        assertNull(notification());
        // The Wi-Fi lock is private, so it is read by reflection.
        assertFalse(((WifiManager.WifiLock) ReflectionHelpers.getField(service, "wifiLock")).isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());

        play(0, track);
        assertTrue(service.isPlay());
    }

    @Test
    public void brokenLinksRaiseTheErrorFlagUntilAFreshPlay() throws Exception {
        DataMp3 good = mp3("good.mp3", 1000);
        // The file has an .mp3 name but holds no MPEG frame header, so loading fails with an
        // IOException and the player reports an error.
        File text = folder.newFile("notes.mp3");
        Files.write(text.toPath(), "not audio".getBytes());
        DataMp3 missing = new DataMp3("Missing", "404", serve(good) + "missing.mp3", "downloads/m.mp3");

        for (DataMp3 broken : Arrays.asList(new DataMp3("Text", "Text", text.getPath(), "t"), missing)) {
            service.play(new ArrayList<>(Arrays.asList(broken)), 0);
            // The player is read before the wait so the test can check that this exact instance
            // was released after the failure.
            Object player = ReflectionHelpers.getField(service, "exoPlayer");
            waitFor(service::getErrorLink);
            assertTrue(service.getErrorLink());
            assertFalse(service.isPlay());
            assertTrue(ReflectionHelpers.<Boolean>getField(player, "released"));
        }

        play(0, good);
        assertTrue(service.isPlay());
        assertFalse(service.getErrorLink());

        // A missing file leaves the new player unprepared, with no error.
        service.play(new ArrayList<>(Arrays.asList(new DataMp3("Gone", "Gone", "/gone.mp3", "g"))), 0);
        assertFalse(service.isPlay());
        assertFalse(service.getErrorLink());
    }

    @Test
    public void lifeCycleMirrorsCommandsAndReleasesOnUnbindAndDestroy() throws Exception {
        play(0, mp3("a.mp3", 3000), mp3("b.mp3", 3000));
        // startforeground is not a transport call, so only three calls should be recorded.
        for (String action : Arrays.asList("next", "prev", "play", "startforeground")) {
            command(action);
        }
        assertEquals(Arrays.asList("next", "prev", "play"), Transport.calls);
        // A sticky restart passes no intent.
        assertEquals(ExoPlayerService.START_STICKY, service.onStartCommand(null, 0, 2));

        // The session's callback is read by reflection: it is set while bound and must be cleared
        // by onUnbind.
        Object session = ReflectionHelpers.getField(service, "mSession");
        assertNotNull(ReflectionHelpers.getField(session, "mCallback"));
        service.onUnbind(new Intent());
        assertNull(ReflectionHelpers.getField(session, "mCallback"));

        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(wifiLock.isHeld());
        // Destroying the service should release the Wi-Fi lock, give up audio focus with the
        // service as the listener, and unregister every receiver.
        controller.destroy();
        assertFalse(wifiLock.isHeld());
        assertEquals(service, shadowOf(context.getSystemService(AudioManager.class))
                .getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
    }
}
