// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: the player engine. It
// plays no sound: it loads the source off the main thread, works out the duration, and keeps the
// position on SystemClock.elapsedRealtime() while ready and set to play.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer implements ExoPlayer {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ender = () -> setState(Player.STATE_ENDED);
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long durationMs = TIME_UNSET;
    // The position at clockStartMs (elapsedRealtime).
    private long positionMs;
    private long clockStartMs;
    // Raised by prepare and stop; callbacks posted under an older value are dropped.
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource source) {
        stop();
        final int preparing = generation;
        durationMs = TIME_UNSET;
        setPosition(0);
        setState(Player.STATE_BUFFERING);
        new Thread(() -> {
            Runnable result;
            try {
                long loadedMs = source.load();
                result = () -> {
                    durationMs = loadedMs < 0 ? TIME_UNSET : loadedMs;
                    dispatch(listener -> listener.onTimelineChanged(new Timeline(), null));
                    setState(Player.STATE_READY);
                };
            } catch (Exception e) {
                result = () -> {
                    state = Player.STATE_IDLE;
                    dispatch(listener -> listener.onPlayerError(new ExoPlaybackException(e)));
                };
            }
            Runnable loaded = result;
            handler.post(() -> {
                if (preparing == generation) {
                    loaded.run();
                }
            });
        }, "ExoPlayer:Loader").start();
    }

    /**
     * A change is reported at once, with the current state, before this returns.
     */
    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) {
            return;
        }
        long position = getCurrentPosition();
        playWhenReady = play;
        setPosition(position);
        deliver(listener -> listener.onPlayerStateChanged(play, state));
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * A seek before the end of an ended source makes it ready again.
     */
    public void seekTo(long position) {
        long target = Math.max(0, durationMs == TIME_UNSET ? position : Math.min(position, durationMs));
        setPosition(target);
        if (state == Player.STATE_ENDED && target < durationMs) {
            setState(Player.STATE_READY);
        }
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (state == Player.STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    /**
     * Ends loading and timing; the position is kept.
     */
    public void stop() {
        generation++;
        long position = getCurrentPosition();
        state = Player.STATE_IDLE;
        setPosition(position);
    }

    public void release() {
        stop();
        released = true;
        listeners.clear();
    }

    private void setState(int newState) {
        long position = getCurrentPosition();
        state = newState;
        setPosition(position);
        boolean play = playWhenReady;
        dispatch(listener -> listener.onPlayerStateChanged(play, newState));
    }

    /**
     * Restarts the clock at this position and schedules the end while playing.
     */
    private void setPosition(long position) {
        positionMs = position;
        clockStartMs = SystemClock.elapsedRealtime();
        handler.removeCallbacks(ender);
        if (state == Player.STATE_READY && playWhenReady && durationMs != TIME_UNSET) {
            handler.postDelayed(ender, durationMs - position);
        }
    }

    private void dispatch(Consumer<EventListener> event) {
        int current = generation;
        handler.post(() -> {
            if (current == generation) {
                deliver(event);
            }
        });
    }

    private void deliver(Consumer<EventListener> event) {
        for (EventListener listener : listeners) {
            if (released) {
                return;
            }
            event.accept(listener);
        }
    }
}
