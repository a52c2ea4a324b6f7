package com.beltezo.kompilasilaguminang.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.beltezo.kompilasilaguminang.models.DataMp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start: a client of the service under Robolectric, out of the plain test run. It binds as the
 * app's screen would, plays -Dtracks (file paths or URLs, comma-separated) from the first, sends
 * the start commands -Dcommands (next, prev, play, startforeground, stopforeground) and prints
 * what the service reports after each, one second of playing later.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws InterruptedException {
        ExoPlayerService service = ((ExoPlayerService.PlayerBinder) Robolectric
                .buildService(ExoPlayerService.class).create().get().onBind(new Intent())).getService();
        ArrayList<DataMp3> tracks = new ArrayList<>();
        for (String path : System.getProperty("tracks", "").split(",")) {
            tracks.add(new DataMp3(new File(path).getName(), path, path, path));
        }
        service.play(tracks, 0);
        report(service, "play");
        for (String command : System.getProperty("commands", "").split(",")) {
            if (!command.isEmpty()) {
                service.onStartCommand(new Intent("com.beltezo.kompilasilaguminang.services." + command), 0, 1);
                report(service, command);
            }
        }
    }

    private static void report(ExoPlayerService service, String step) throws InterruptedException {
        ExoPlayerServiceTest.waitFor(() -> !service.isBuffering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DataMp3 track = service.getTrack();
        boolean posted = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(218) != null;
        System.out.printf("%s: index %d, %s (%s), playing %b, %d of %d ms, error %b, notification %s%n",
                step, service.getPosindexlagu(), track.getTitle(), track.getPath(), service.isPlay(),
                service.getElapsedTime(), service.getTotalTime(), service.getErrorLink(), posted ? "posted" : "none");
    }
}
