/*
 * Runs one full playback under Robolectric and prints what the listeners see. The prepared
 * listener prints the stream facts and starts playback itself, so playback begins from inside that
 * callback. Completion or an error sets the done flag, which ends the loop pumping the main
 * looper. Totals for position, frame counts, frame rate and bitrate are then printed before
 * release.
 */
package com.qiniu.qplayer.mediaEngine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pili.pldroid.player.AVOptions;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the file named by MEDIA (the test clip when unset) as an app would, and prints what the
 * player reports: MEDIA=some.mp4 mvn -q test -Dtest=PlayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws InterruptedException {
        // MEDIA, when set, overrides the clip; getenv is read twice, once to test it and once to
        // use it.
        String path = System.getenv("MEDIA") != null ? System.getenv("MEDIA") : MediaPlayerTest.CLIP;
        AVOptions options = new AVOptions();
        // Both callbacks are set to 1 so the frame listeners are called and the counters grow.
        options.setInteger("video-data-callback", 1);
        options.setInteger("audio-data-callback", 1);
        MediaPlayer mp = new MediaPlayer(RuntimeEnvironment.getApplication(), options);
        // Atomic counters keep the increments exact even if frames arrive from more than one
        // thread.
        AtomicInteger videoFrames = new AtomicInteger();
        AtomicInteger audioFrames = new AtomicInteger();
        // A one-element array lets the listener lambdas set the flag that the loop below reads.
        boolean[] done = {false};
        mp.setOnPreparedListener((p, ms) -> {
            System.out.println("prepared in " + ms + " ms: " + p.getVideoWidth() + "x" + p.getVideoHeight() + ", "
                    + p.getDuration() + " ms, " + p.getAudioSampleRate() + " Hz x " + p.getAudioChannels());
            System.out.println("metadata: " + p.getMetadata());
            p.start();
        });
        mp.setOnInfoListener((p, what, extra) -> {
            System.out.println("info " + what + ": " + extra);
            return true;
        });
        mp.setOnErrorListener((p, what) -> {
            System.out.println("error " + what);
            // Assigns true and returns it, marking the error as handled and ending the wait loop.
            return done[0] = true;
        });
        mp.setOnCompletionListener(p -> done[0] = true);
        mp.setOnVideoFrameListener((data, size, width, height, format, ts) -> videoFrames.incrementAndGet());
        mp.setOnAudioFrameListener((data, size, rate, channels, bits, ts) -> audioFrames.incrementAndGet());
        mp.setDataSource(path);
        mp.prepareAsync();
        // The loop has no deadline: a file that fails ends it through the error listener, but one
        // that never completes or fails keeps it running.
        while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("completed at " + mp.getCurrentPosition() + " ms: " + videoFrames + " video frames, "
                + audioFrames + " audio frames, " + mp.getVideoFps() + " fps, " + mp.getVideoBitrate() + " bit/s video");
        // Frees the player once the final totals have been printed.
        mp.release();
    }
}
