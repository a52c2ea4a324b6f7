/*
 * Plays a list of audio tracks as an Android bound service that holds one ExoPlayer at a time,
 * together with a Wi-Fi lock and audio focus. Clients bind through PlayerBinder and call play,
 * playTrack, nextSong, prevSong, playStop and seek, while notification buttons send intents that
 * onStartCommand maps to the same methods. Each track change looks up the chosen entry in TrackDal
 * by download path, tears the current player down with stopPlayer, and passes the track's path to
 * sendTackToPlayer, which builds a player through startExoPlayer and prepares either a network or
 * a local file source. Player callbacks, the phone-state receiver and audio focus changes update
 * shared flags such as isPlaying, buffering and isOnerrorLink, then redraw the notification.
 */
package com.beltezo.kompilasilaguminang.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.beltezo.kompilasilaguminang.R;
import com.beltezo.kompilasilaguminang.dals.TrackDal;
import com.beltezo.kompilasilaguminang.models.DataMp3;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ExoPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Static, so its value can be read without a bound instance. STATE_READY and the resume branch
     * of playStop set it true; pause, stopPlayer, buffering, track end, timeline changes and
     * player errors set it false.
     */
    public static boolean isPlaying;
    boolean repeat;
    boolean shuffle;
    /**
     * STATE_BUFFERING sets this, and STATE_READY or a player error clears it; while it is true and
     * no error is flagged, showNotification draws a neutral play button.
     */
    boolean buffering = false;
    /**
     * Only stored and returned here; setPlayAfterBuffering uses the new value to show or cancel
     * the notification.
     */
    boolean playAfterBuffering = true;
    Notification notification;
    Intent initIntent;
    NotificationManager notificationManager;
    /**
     * Holds the path most recently handed to sendTackToPlayer by the track-change methods.
     */
    private static String streamURL = "";
    /**
     * Used to post and cancel the notification from Android O on; below O the notification is put
     * in the foreground under id 111, so only stopForeground removes it.
     */
    private static final int NOTIFICATION_TAG = 218;
    private SimpleExoPlayer exoPlayer;
    private WifiManager.WifiLock wifiLock;
    private ArrayList<DataMp3> tracks;
    private DataMp3 track;
    /**
     * Boxed position in tracks, null until play or playTrack sets it; nextSong and prevSong unbox
     * it, so one of those must run first.
     */
    private Integer indexLagu;
    /**
     * Reset to 0 each time startExoPlayer gains audio focus and returned by getBufferingDownload;
     * nothing else in this class writes it.
     */
    private int buffer;
    /**
     * Checked when a track ends: 2 restarts the same track, 1 advances through nextSong, and any
     * other value lets playback stop.
     */
    private int replaying;
    /**
     * Set by a prepare exception or a player error; track changes and STATE_READY clear it, and
     * showNotification reads it to choose the play button image.
     */
    private boolean isOnerrorLink;
    private AudioManager mAudioManager;
    private MediaSession mSession;
    private MediaController mController;
    private final IBinder mBinder = new PlayerBinder();
    private final String LOG_TAG = "NotificationService";
    /**
     * Records whether playback should restart when audio focus comes back after a loss.
     */
    private boolean shouldResumeAfterInterruption;
    /**
     * Records whether playback should restart when the phone returns to idle.
     */
    private boolean shouldResumeAfterCall;

    /**
     * Registered for PHONE_STATE broadcasts in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Any non-idle call state, such as ringing or an active call, pauses; returning to
            // idle resumes only what was playing when the call began.
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (shouldResumeAfterCall) {
                    resume();
                }
                shouldResumeAfterCall = false;
            } else {
                // The OR keeps the flag set across several non-idle broadcasts: after ringing
                // pauses playback, isPlaying is false, so a following off-hook broadcast would
                // otherwise clear the wish to resume.
                shouldResumeAfterCall = shouldResumeAfterCall || isPlaying;
                pause();
            }


        }
    };

    /**
     * Creates the media session and a controller bound to its token; the callbacks only delegate
     * to the base class, and playback itself is driven by the direct method calls in
     * onStartCommand.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {
        mSession = new MediaSession(getApplicationContext(), "Player Session");
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                super.onPause();
            }

            @Override
            public void onPlay() {
                super.onPlay();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }
        });
    }

    /**
     * Opens a FileDataSource on the uri right away so that its getUri has a value, then builds the
     * extractor source from it; the factory returns that single opened instance on every call
     * instead of creating a new one.
     */
    private MediaSource prepareExoPlayerFromFileUri(Uri uri) {
        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            // A failed open is only printed, and the method carries on to build the source.
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        return new ExtractorMediaSource(fileDataSource.getUri(), factory, new DefaultExtractorsFactory(), null, null);
    }


    /**
     * Builds a compact and an expanded RemoteViews, wires their play, next, previous and collapse
     * buttons to service intents, and picks the play button image from the current state. It reads
     * track, so a track must already be selected.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification() {
        RemoteViews status = new RemoteViews(getPackageName(),
                R.layout.status_bar);
        RemoteViews statusBig = new RemoteViews(getPackageName(),
                R.layout.status_bar_expanded);
        status.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        status.setViewVisibility(R.id.status_bar_album_art, View.GONE);

        Bitmap bitmap = Constants.getDefaultAlbumArt(this);

        statusBig.setImageViewBitmap(R.id.status_bar_album_art, bitmap);

        Intent notificationIntent = new Intent(this, ExoPlayerService.class);
        notificationIntent.setAction("com.beltezo.kompilasilaguminang.services.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Every PendingIntent below uses request code 0, but their actions differ, so Android
        // treats them as separate intents and none replaces another.
        Intent previousIntent = new Intent(this, ExoPlayerService.class);
        previousIntent.setAction("com.beltezo.kompilasilaguminang.services.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, ExoPlayerService.class);
        playIntent.setAction("com.beltezo.kompilasilaguminang.services.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, ExoPlayerService.class);
        nextIntent.setAction("com.beltezo.kompilasilaguminang.services.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, ExoPlayerService.class);
        closeIntent.setAction("com.beltezo.kompilasilaguminang.services.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        status.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        statusBig.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        status.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        statusBig.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        status.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        statusBig.setOnClickPendingIntent(R.id.status_bar_prev,
                ppreviousIntent);
        status.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        statusBig.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // Order of checks: buffering without an error shows a plain circle; otherwise an existing,
        // non-buffering player shows pause while playing and play while paused; with no player and
        // no buffering the layout's default image stays.
        if (buffering && !getErrorLink()) {
            status.setImageViewResource(R.id.status_bar_play,
                    R.drawable.circle_bg_white);
            statusBig.setImageViewResource(R.id.status_bar_play,
                    R.drawable.circle_bg_white);
        } else if (exoPlayer != null && !buffering) {
            if (!isPlaying) {
                status.setImageViewResource(R.id.status_bar_play,
                        R.drawable.apollo_holo_dark_play);
                statusBig.setImageViewResource(R.id.status_bar_play,
                        R.drawable.apollo_holo_dark_play);
            } else {
                status.setImageViewResource(R.id.status_bar_play,
                        R.drawable.apollo_holo_dark_pause);
                statusBig.setImageViewResource(R.id.status_bar_play,
                        R.drawable.apollo_holo_dark_pause);
            }
        }
        // From O on, a NotificationCompat is posted on the channel created in onCreate, with prev,
        // play and next actions; the channel id passed here must match that one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    "com.example.simpleapp").setSmallIcon(R
                    .drawable.ic_launcher)
                    .setLargeIcon(bitmap).setContentTitle
                            (track.getTitle())
                    .setContentText(track.getName()).setOngoing(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE).setContentIntent
                            (pendingIntent);
            builder.addAction(R.drawable.apollo_holo_dark_prev, "PREV", ppreviousIntent);
            builder.addAction(R.drawable.apollo_holo_dark_play, "PLAY", pplayIntent);
            builder.addAction(R.drawable.apollo_holo_dark_next, "NEXT", pnextIntent);
            notificationManager.notify(NOTIFICATION_TAG, builder
                    .build());
        } else {
            // Below O, the custom views are attached to a bare notification, and startForeground
            // both shows it and keeps the service in the foreground.
            notification = new Notification.Builder(this).build();
            notification.contentView = status;
            notification.bigContentView = statusBig;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.drawable.ic_launcher;
            notification.contentIntent = pendingIntent;
            startForeground(111, notification);
        }
        Log.d("debugging", track.getPath());

    }

    public void cancelNotification() {
        // Passing true also removes the notification; from O on it was posted, not foreground.
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_TAG);
    }

    public boolean getBuffering() {
        return buffering;
    }

    public int getBufferingDownload() {
        return buffer;
    }

    /**
     * Playback position in milliseconds, narrowed from long to int; 0 when no player exists.
     */
    public int getElapsedTime() {
        if (exoPlayer != null) {
            return (int) exoPlayer.getCurrentPosition();
        } else
            return 0;
    }

    public boolean getErrorLink() {
        return isOnerrorLink;
    }

    public boolean getPlayAfterBuffering() {
        return playAfterBuffering;
    }

    public Integer getPosindexlagu() {
        return indexLagu;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    /**
     * Duration in milliseconds from the player, narrowed to int; 0 when no player exists.
     */
    public int getTotalTime() {
        if (exoPlayer != null) {
            return (int) exoPlayer.getDuration();
        } else
            return 0;
    }

    public DataMp3 getTrack() {
        return track;
    }

    /**
     * Same value as getBuffering, boxed.
     */
    public Boolean isBuffering() {
        return buffering;
    }

    public boolean isPlay() {
        if (isPlaying) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Releases the current player first so that sendTackToPlayer builds a new one for the next
     * track, then picks the next index from tracks.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void nextSong() {
        stopPlayer();

        // Shuffle draws until the result differs from the current index, but only when there are
        // more than 2 tracks: with 3 tracks at index 1, a draw of 1 is retried; with 2 tracks at
        // index 0, a draw of 0 is kept.
        if (shuffle) {
            Random random = new Random();
            int nextIndex;
            do {
                nextIndex = random.nextInt(tracks.size());
            } while (nextIndex == indexLagu && tracks.size() > 2);
            indexLagu = nextIndex;
        } else {
            // Sequential order wraps around: with 5 tracks, index 4 becomes 5 and is reset to 0.
            indexLagu = indexLagu + 1;
            isOnerrorLink = false;
            if (indexLagu >= tracks.size()) {
                indexLagu = 0;
            }
        }
        track = tracks.get(indexLagu);

        // If a stored record matches the entry's download path, that record replaces the list
        // entry, and its getPath becomes the stream path.
        TrackDal trackDal = new TrackDal(this);

        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();

        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Audio focus loss codes are zero or negative and gain codes are positive. A loss records
        // whether playback was set to continue and pauses; the next gain resumes it if so.
        if (focusChange <= 0) {
            try {
                // playWhenReady is read before pause clears it, so the next gain resumes only what
                // was playing or about to play.
                shouldResumeAfterInterruption = (exoPlayer != null) && exoPlayer.getPlayWhenReady();
                pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (shouldResumeAfterInterruption) {
            shouldResumeAfterInterruption = false;
            resume();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Leaves exoPlayer null so that the first sendTackToPlayer builds a player; from O on it
     * creates the low-importance channel that showNotification posts to.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        exoPlayer = null;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "com.example.simpleapp", "Player", NotificationManager.IMPORTANCE_LOW));
        }
        initIntent = new Intent("com.beltezo.kompilasilaguminang.services.init");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        // PHONE_STATE broadcasts reach this receiver only when the app holds the phone-state
        // permission.
        registerReceiver(phoneStateReceiver, intentFilter);
    }

    /**
     * Gives up audio focus, releases the player and any held Wi-Fi lock, and unregisters the
     * receiver that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        unregisterReceiver(phoneStateReceiver);
        Log.i("DESTROY SERVICE", "destroy");
    }

    /**
     * On Lollipop and later, the media session is created on the first start. Notification button
     * actions are then dispatched to the matching playback methods, and the same actions are also
     * sent to the session's transport controls.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mSession == null) {
            initMediaSessions();
        }
        // A sticky restart passes a null intent, which asks for nothing.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        if (intent.getAction().equals(
                "com.beltezo.kompilasilaguminang.services.startforeground")) {
            showNotification();
        } else if (intent.getAction().equals("com.beltezo.kompilasilaguminang.services.prev")) {
            Log.i(LOG_TAG, "Clicked Previous");
            prevSong();
        } else if (intent.getAction().equals("com.beltezo.kompilasilaguminang.services.play")) {
            Log.i(LOG_TAG, "Clicked Play");
            playStop();
        } else if (intent.getAction().equals("com.beltezo.kompilasilaguminang.services.next")) {
            Log.i(LOG_TAG, "Clicked Next");
            nextSong();
        } else if (intent.getAction().equals(
                "com.beltezo.kompilasilaguminang.services.stopforeground")) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Closing stops and releases the player, drops the Wi-Fi lock, leaves the foreground
            // and stops the service.
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.seekTo(1);
                isPlaying = false;
                exoPlayer.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            stopForeground(true);
            stopSelf();
        }
        // Runs after the direct dispatch above; for the close action, it also cancels the
        // notification posted under NOTIFICATION_TAG on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !intent.getAction().equals("com.beltezo.kompilasilaguminang.services.startforeground")) {
            if (intent.getAction().equals("com.beltezo.kompilasilaguminang.services.prev")) {
                mController.getTransportControls()
                        .skipToPrevious();
            } else if (intent.getAction().equals("com.beltezo.kompilasilaguminang.services.play")) {
                mController.getTransportControls()
                        .play();

            } else if (intent.getAction().equals("com.beltezo.kompilasilaguminang.services.next")) {
                mController.getTransportControls()
                        .skipToNext();

            } else if (intent.getAction().equals(
                    "com.beltezo.kompilasilaguminang.services.stopforeground")) {
                NotificationManager manager = (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(NOTIFICATION_TAG);
            }
        }

        return START_STICKY;
    }

    /**
     * Releases the media session when a client unbinds; onStartCommand checks only for null, so a
     * released session is not created again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null)
                mSession.release();
        }
        return super.onUnbind(intent);
    }

    /**
     * Acts only while isPlaying is true, so a second call does nothing; pausing also removes the
     * notification.
     */
    public void pause() {
        if (exoPlayer != null) {
            try {
                if (isPlaying) {
                    exoPlayer.setPlayWhenReady(false);
                    isPlaying = false;
                    cancelNotification();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point that stores the list and start position that nextSong, prevSong and playTrack
     * later read. stopPlayer must run before sendTackToPlayer: with an old player still present,
     * sendTackToPlayer would only resume it instead of preparing the new track.
     */
    public void play(ArrayList<DataMp3> listTracks, Integer pos) {
        indexLagu = pos;
        tracks = listTracks;
        isOnerrorLink = false;
        track = tracks.get(indexLagu);

        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();
        stopPlayer();
        streamURL = track.getPath();
        sendTackToPlayer(streamURL);

    }

    /**
     * Toggles playback when a player exists and redraws the notification; pausing also releases
     * the Wi-Fi lock that startExoPlayer acquired.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void playStop() {
        if (exoPlayer != null) {
            if (isPlaying) {
                exoPlayer.setPlayWhenReady(false);
                isPlaying = false;

                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            } else {
                exoPlayer.setPlayWhenReady(true);
                isPlaying = true;
            }
            showNotification();
        }
    }

    /**
     * Like play, but keeps the list that play stored earlier, so tracks must already be set.
     */
    public void playTrack(Integer pos) {
        indexLagu = pos;
        isOnerrorLink = false;
        track = tracks.get(indexLagu);
        TrackDal trackDal = new TrackDal(this);

        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();

        stopPlayer();

        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }

    /**
     * Always steps backward in list order, whatever the shuffle setting, and wraps at the start:
     * with 5 tracks, index 0 becomes -1 and then 4.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void prevSong() {
        stopPlayer();
        isOnerrorLink = false;
        indexLagu = indexLagu - 1;
        if (indexLagu < 0) {
            indexLagu = tracks.size() - 1;
        }
        track = tracks.get(indexLagu);
        TrackDal trackDal = new TrackDal(this);

        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();

        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }

    /**
     * Restarts playback on the existing player without preparing anything new; with no player it
     * does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void resume() {
        if (exoPlayer != null) {
            try {
                exoPlayer.setPlayWhenReady(true);
                showNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Assumes a player exists, since exoPlayer is used without a null check.
     */
    public void seek(int milliseconds) {
        exoPlayer.seekTo(milliseconds);
    }

    /**
     * Whether a new player is needed is decided before startExoPlayer, because that call may
     * create the player. An existing player only resumes, with no new source prepared.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void sendTackToPlayer(String streamUrl) {
        Boolean setup;
        setup = exoPlayer == null;
        startExoPlayer();
        Log.d("texxxnya", streamUrl);
        if (setup) {
            try {

                // Text that is a valid URL is streamed over the network; anything else is taken as
                // a file path.
                if (URLUtil.isValidUrl(streamUrl)) {
                    Log.d("texxxnyasssss", streamUrl);
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                    DataSource.Factory dataSourceFactory =
                            new DefaultDataSourceFactory(this, Util.getUserAgent(this, "GeekBoyApp"), bandwidthMeter);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource videoSource =
                            new ExtractorMediaSource(Uri.parse(streamUrl), dataSourceFactory, extractorsFactory, null, null);
                    exoPlayer.prepare(videoSource);
                    exoPlayer.setPlayWhenReady(true);
                } else {
                    File file = new File(streamUrl);
                    if (file.exists()) {
                        Log.d("texxxnyasssss", "play from file");
                        exoPlayer.prepare(prepareExoPlayerFromFileUri(Uri.parse(streamUrl)));
                        exoPlayer.setPlayWhenReady(true);

                    } else {
                        // A missing file leaves the player created but unprepared, and no error is
                        // flagged.
                        Log.d("texxxnyasssss", "not found file");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                showNotification();
                exoPlayer = null;
                isOnerrorLink = true;
                stopSelf();
            }
        } else {
            exoPlayer.setPlayWhenReady(true);
        }

    }

    public void setBuffering(boolean buffer) {
        buffering = buffer;
    }

    /**
     * Shows the notification when the flag turns on and removes it when it turns off, then stores
     * the flag.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setPlayAfterBuffering(boolean play) {
        if (!play) {
            cancelNotification();
        } else {
            showNotification();
        }
        playAfterBuffering = play;
    }

    public void setRepeat(boolean enabled) {
        repeat = enabled;
    }

    /**
     * Sets the end-of-track mode read in onPlayerStateChanged: 2 repeats, 1 advances.
     */
    public void setReplaying(int mode) {
        replaying = mode;
    }

    public void setShuffle(boolean enabled) {
        shuffle = enabled;
    }

    /**
     * Asks for lasting music audio focus on every call. Only when focus is granted does it create
     * and acquire a Wi-Fi lock, reset buffer, and build a player if none exists; when focus is
     * refused, exoPlayer stays as it was.
     */
    public void startExoPlayer() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
            wifiLock.acquire();
            buffer = 0;
            if (exoPlayer == null) {

                BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                TrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory(bandwidthMeter);
                TrackSelector trackSelector =
                        new DefaultTrackSelector(videoTrackSelectionFactory);
                LoadControl loadControl = new DefaultLoadControl();
                // The player uses an adaptive track selector and default load control, with the
                // listener below attached once, when the player is created.
                exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
                exoPlayer.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onPlayerError(ExoPlaybackException e) {
                        e.printStackTrace();
                        isOnerrorLink = true;
                        buffering = false;
                        // Releasing and dropping the player makes the next sendTackToPlayer
                        // create and prepare a new one.
                        exoPlayer.release();
                        exoPlayer = null;
                        isPlaying = false;
                        showNotification();
                        stopSelf();
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // At the end of a track, mode 2 seeks to 1 ms and plays again, while mode
                        // 1 calls nextSong, which replaces this player.
                        if (playbackState == Player.STATE_ENDED) {
                            isPlaying = false;
                            if (replaying == 2) { // REPEAT ONE
                                isOnerrorLink = false;
                                exoPlayer.seekTo(1);
                                exoPlayer.setPlayWhenReady(true);
                            } else if (replaying == 1) { // AUTONEXT
                                nextSong();
                            }
                            showNotification();
                        } else if (playbackState == Player.STATE_BUFFERING) {
                            isPlaying = false;
                            buffering = true;
                            showNotification();
                        } else if (playbackState == Player.STATE_READY) {
                            isPlaying = true;
                            buffering = false;
                            isOnerrorLink = false;
                            showNotification();
                        }
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {

                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onSeekProcessed() {

                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest) {
                        // A new timeline, such as after prepare, marks playback as stopped until
                        // STATE_READY sets isPlaying again.
                        isPlaying = false;
                        Log.d("LOG", "onTimelineChanged()");
                        showNotification();
                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }
                });
            }
        }

    }

    /**
     * Releases and nulls the player so that the next sendTackToPlayer builds a fresh one, drops
     * any held Wi-Fi lock, and redraws the notification, which requires track to be set.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopPlayer() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.seekTo(1);
            isPlaying = false;
            exoPlayer.release();
            exoPlayer = null;
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        showNotification();
    }

    /**
     * Handed out by onBind so that bound clients can call this service's methods directly.
     */
    public class PlayerBinder extends Binder {
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }
}
