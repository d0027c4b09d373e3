/*
 * Robolectric tests that play a bundled clip through MediaPlayer and check its states, listener
 * callbacks and engine params. They also call the private postEventFromNative and
 * videoDataFromNative through reflection to check how single events are handled. Every player
 * comes from player(), which records each callback into the shared events list and extras map.
 * await() pumps the main looper until a condition holds, and releasePlayers() frees every player
 * after each test.
 */
package com.qiniu.qplayer.mediaEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.SurfaceView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PlayerState;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What the player does, played on the test clip through the engine's stand-in, and the rules of
 * postEventFromNative, driven as the engine drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    /**
     * Resolved from the test classpath, so the clip must be a test resource; PlayExample reuses
     * this path as its default.
     */
    static final String CLIP = MediaPlayerTest.class.getResource("/clip.mp4").getPath();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every player built through player() lands here, so releasePlayers can free it even when a
     * test fails midway.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Synchronized, and count locks it while counting, so reading never overlaps an add from
     * another thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps only the latest extra for each info code; bufferingEventsAndPercentage checks the one
     * for BUFFERING_END.
     */
    private final Map<Integer, Integer> extras = new ConcurrentHashMap<>();

    @After
    public void releasePlayers() {
        for (MediaPlayer mp : players) {
            // Some tests release a player themselves, so this releases it a second time;
            // reportsTheNetworkOnEachChangeUntilReleased shows that a second release does not
            // throw.
            mp.release();
        }
    }

    /** A player whose listeners record what it reports. */
    private MediaPlayer player(AVOptions options) {
        MediaPlayer mp = new MediaPlayer(context, options);
        players.add(mp);
        mp.setOnPreparedListener((p, ms) -> events.add("prepared"));
        mp.setOnInfoListener((p, what, extra) -> {
            extras.put(what, extra);
            // Returns the result of add, which is always true for this list, so every info counts
            // as handled.
            return events.add("info " + what);
        });
        mp.setOnCompletionListener(p -> events.add("completion"));
        mp.setOnErrorListener((p, what) -> events.add("error " + what));
        mp.setOnSeekCompleteListener(p -> events.add("seek"));
        mp.setOnBufferingUpdateListener((p, percent) -> events.add("percent " + percent));
        return mp;
    }

    private MediaPlayer prepared(AVOptions options) {
        MediaPlayer mp = player(options);
        mp.setDataSource(CLIP);
        mp.prepareAsync();
        // Returns only after the prepared listener fired, so callers can start or seek at once.
        await(() -> events.contains("prepared"));
        return mp;
    }

    /** Runs the main looper, where the listeners run, until done or a deadline. */
    private static void await(BooleanSupplier done) {
        // A ten-second limit; fail throws AssertionError, which ends both the loop and the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Robolectric runs messages posted to the main looper only when it is idled, so this
            // is where queued listener calls are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause lets work off the main thread post more messages before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private int count(String event) {
        // Locks the list as its synchronized wrapper requires for iteration, since frequency walks
        // every entry.
        synchronized (events) {
            return Collections.frequency(events, event);
        }
    }

    private static String info(int what) {
        return "info " + what;
    }

    /** The int the engine keeps for a param, read through MediaPlayer's own getParam. */
    private static int param(MediaPlayer mp, int id) throws Exception {
        // getParam is private, so it is looked up by name and signature and opened with
        // setAccessible; the second argument is always 0 here.
        Method getParam = MediaPlayer.class.getDeclaredMethod("getParam", int.class, int.class);
        getParam.setAccessible(true);
        return (Integer) getParam.invoke(mp, id, 0);
    }

    private static void post(MediaPlayer mp, int what, int arg1, int arg2, Object data) throws Exception {
        Method post = MediaPlayer.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        // The method is static, hence the null target. An exception thrown inside it arrives
        // wrapped in InvocationTargetException, which the throws clause passes on.
        post.invoke(null, new WeakReference<>(mp), what, arg1, arg2, data);
    }

    @Test
    public void preparesTheSource() {
        AVOptions options = new AVOptions();
        options.setInteger("timeout", 5000);
        MediaPlayer mp = player(options);
        // Starts at -1 so the wait ends only once the listener has stored a real open time, which
        // may itself be 0.
        int[] openTime = {-1};
        mp.setOnPreparedListener((p, ms) -> openTime[0] = ms);
        mp.setDataSource(CLIP, Collections.singletonMap("Referer", "test"));
        mp.prepareAsync();
        await(() -> openTime[0] >= 0);

        assertEquals(PlayerState.PREPARED, mp.getPlayerState());
        assertEquals(64, mp.getVideoWidth());
        assertEquals(48, mp.getVideoHeight());
        // A delta of 100 ms accepts any duration from 1420 to 1620.
        assertEquals(1520, mp.getDuration(), 100);
        assertEquals(22050, mp.getAudioSampleRate());
        assertEquals(2, mp.getAudioChannels());
        assertEquals("Test clip", mp.getMetadata().get("title"));
    }

    @Test
    public void refusesToPrepareWithoutASourceAndReportsOneThatCannotOpen() {
        MediaPlayer mp = player(null);
        try {
            // With no data source set, prepareAsync must throw at once rather than fail later.
            mp.prepareAsync();
            fail("prepared without a source");
        } catch (IllegalStateException expected) {
        }
        // A missing file does not throw; preparing goes ahead and ends with an OPEN_FAILED error
        // and the ERROR state.
        mp.setDataSource(CLIP + ".missing");
        mp.prepareAsync();
        await(() -> events.contains("error " + MediaPlayer.ERROR_CODE_OPEN_FAILED));
        assertEquals(PlayerState.ERROR, mp.getPlayerState());
    }

    @Test
    public void playsPausesAndCompletesOnASurface() {
        MediaPlayer mp = player(null);
        // Giving the player a surface is what makes a video rendering start expected.
        mp.setDisplay(new SurfaceView(context).getHolder());
        mp.setDataSource(CLIP);
        mp.prepareAsync();
        await(() -> events.contains("prepared"));
        mp.start();
        assertTrue(mp.isPlaying());
        await(() -> events.contains(info(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START))
                && events.contains(info(MediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START)));

        mp.pause();
        assertEquals(PlayerState.PAUSED, mp.getPlayerState());
        mp.start();
        await(() -> events.contains("completion"));
        assertEquals(PlayerState.COMPLETED, mp.getPlayerState());
        // Pausing and resuming must not repeat the first-frame infos, so each appears exactly once
        // over the whole play.
        assertEquals(1, count(info(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)));
        assertEquals(1, count(info(MediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START)));
    }

    @Test
    public void loopingSeeksToTheStartInsteadOfCompleting() {
        MediaPlayer mp = prepared(null);
        mp.setLooping(true);
        mp.start();
        // two render starts before the loop and two after it, each followed by BUFFERING_END
        await(() -> events.contains("seek") && count(info(MediaPlayer.MEDIA_INFO_BUFFERING_END)) >= 4);

        // With looping on, reaching the end seeks to the start instead of completing, so
        // completion never fires and the state stays PLAYING.
        assertFalse(events.contains("completion"));
        assertEquals(PlayerState.PLAYING, mp.getPlayerState());
        assertEquals(1, count(info(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)));
    }

    @Test
    public void seeksAndReportsTheNewPosition() {
        MediaPlayer mp = prepared(null);
        mp.seekTo(1000);
        await(() -> events.contains("seek"));

        // BUFFERING_START must come before the seek complete in the recorded order.
        assertTrue(events.indexOf(info(MediaPlayer.MEDIA_INFO_BUFFERING_START)) < events.indexOf("seek"));
        // The position must land within 200 ms of the target, from 800 to 1200.
        assertEquals(1000, mp.getCurrentPosition(), 200);
    }

    @Test
    public void settingsReachTheEngine() throws Exception {
        AVOptions options = new AVOptions();
        options.setInteger("timeout", 3000);
        MediaPlayer mp = player(options);
        mp.setVolume(70);
        mp.setVideoEnabled(false);
        // The params read back hold 3000 from the options, 70 from setVolume and 1 after
        // setVideoEnabled(false).
        assertEquals(3000, param(mp, 285213184));
        assertEquals(70, param(mp, 257));
        assertEquals(1, param(mp, 285212675));

        assertFalse("a duration of 0 counts as live", mp.setPlaySpeed(2));
        mp.setDataSource(CLIP);
        mp.prepareAsync();
        await(() -> events.contains("prepared"));
        // Once prepared, the clip's duration is known, so the same call succeeds and the engine
        // then holds 2.
        assertTrue(mp.setPlaySpeed(2));
        assertEquals(2, param(mp, 285212674));
    }

    @Test
    public void handsOnRawFramesOnlyWhenTheirCallbackIsOne() {
        AVOptions options = new AVOptions();
        // A value of 1 turns raw frame delivery on; the second half of the test sets 2 and expects
        // no frames.
        options.setInteger("video-data-callback", 1);
        options.setInteger("audio-data-callback", 1);
        MediaPlayer mp = prepared(options);
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        mp.setOnVideoFrameListener((data, size, width, height, format, ts) ->
                frames.add("video " + data.length + " " + size + " " + width + "x" + height + " " + format));
        mp.setOnAudioFrameListener((data, size, rate, channels, bits, ts) ->
                frames.add("audio " + rate + " " + channels + " " + bits));
        mp.start();
        // 4608 bytes is one 64x48 YUV420P frame: 64*48 = 3072 luma bytes plus two 32x24 chroma
        // planes of 768 bytes each.
        await(() -> frames.contains("video 4608 4608 64x48 " + MediaPlayer.VIDEO_FORMAT_YUV420P)
                && frames.contains("audio 22050 2 16"));

        mp.release();
        // The same options object is reused for the second player, with both callbacks changed to
        // 2.
        options.setInteger("video-data-callback", 2);
        options.setInteger("audio-data-callback", 2);
        MediaPlayer off = prepared(options);
        List<String> none = Collections.synchronizedList(new ArrayList<>());
        off.setOnVideoFrameListener((data, size, width, height, format, ts) -> none.add("video"));
        off.setOnAudioFrameListener((data, size, rate, channels, bits, ts) -> none.add("audio"));
        off.start();
        // Waits for completion so that any frame that was going to be delivered would already have
        // been recorded.
        await(() -> events.contains("completion"));
        assertTrue(none.isEmpty());
    }

    @Test
    public void reportsStatisticsWhilePlaying() {
        MediaPlayer mp = prepared(null);
        mp.start();
        await(() -> events.contains(info(MediaPlayer.MEDIA_INFO_VIDEO_BITRATE)));
        // A percent entry shows that buffering updates arrive during plain playback as well.
        await(() -> events.stream().anyMatch(e -> e.startsWith("percent ")));

        assertTrue(mp.getVideoFps() > 0);
        assertTrue(mp.getVideoBitrate() > 0);
    }

    @Test
    public void keepsTheDeviceAwakeWhilePlaying() throws Exception {
        MediaPlayer mp = player(null);
        mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mp.start();
        // The wake lock follows playback: start acquires it and pause releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mp.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        mp.start();
        // Setting a wake mode while already playing must acquire the new lock at once.
        mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // This engine event, posted directly, must also release the held lock.
        post(mp, 369098759, 0, 0, null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void reportsTheNetworkOnEachChangeUntilReleased() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one, so the player reads Wi-Fi facts on the
        // next change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MediaPlayer mp = player(null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Idling delivers the connectivity broadcast to the receiver the player registered.
        context.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        // The RSSI of -55 set above must reach the engine as a param.
        assertEquals(-55, param(mp, 536870916));

        mp.release();
        // After release no receiver remains for the action, and the second release must not throw.
        assertTrue(shadowOf(context).getReceiversForIntent(change).isEmpty());
        mp.release();
    }

    // The rules of postEventFromNative

    @Test
    public void errorEventsSetTheState() throws Exception {
        MediaPlayer idle = player(null);
        // On an idle player this event gives RECONNECTING, and the next one gives ERROR.
        post(idle, 285278210, 0, 0, null);
        assertEquals(PlayerState.RECONNECTING, idle.getPlayerState());
        post(idle, 335544321, 0, 0, null);
        assertEquals(PlayerState.ERROR, idle.getPlayerState());

        MediaPlayer preparing = player(null);
        preparing.setDataSource(CLIP);
        preparing.prepareAsync();
        // While preparing, the same event leaves the state at PREPARING.
        post(preparing, 285278210, 0, 0, null);
        assertEquals(PlayerState.PREPARING, preparing.getPlayerState());

        // The error listener must receive IO_ERROR twice and HW_DECODE_FAILURE once.
        await(() -> count("error " + MediaPlayer.ERROR_CODE_IO_ERROR) == 2
                && events.contains("error " + MediaPlayer.ERROR_CODE_HW_DECODE_FAILURE));
    }

    @Test
    public void bufferingEventsAndPercentage() throws Exception {
        MediaPlayer mp = prepared(null);
        post(mp, 402653206, 0, 0, null);
        assertEquals(PlayerState.BUFFERING, mp.getPlayerState());
        // The gap between the two posts is at least 50 ms, so the BUFFERING_END extra checked
        // below must be at least that much.
        Thread.sleep(50);
        post(mp, 402653207, 0, 0, null);
        assertEquals(PlayerState.PLAYING, mp.getPlayerState());
        await(() -> events.contains(info(MediaPlayer.MEDIA_INFO_BUFFERING_END)));
        assertTrue(extras.get(MediaPlayer.MEDIA_INFO_BUFFERING_END) >= 50);

        // (buffered + position) * 100 / duration, with the position still 0
        post(mp, 402653185, (int) mp.getDuration(), 0, null);
        // Example: posting the full clip length of 1520 to the prepared player gives 1520 * 100 /
        // 1520 = 100. This player has no source, so its duration is 0 and its 500 must produce no
        // percent, which leaves exactly one.
        MediaPlayer live = player(null);
        post(live, 402653185, 500, 0, null);
        await(() -> events.contains("percent 100"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("percent ")).count());
    }

    @Test
    public void badSizesAndMetadataAreIgnored() throws Exception {
        MediaPlayer mp = player(null);
        // A 64x48 size is taken; the next one, with a width of 0, is ignored, so the first size
        // stays.
        post(mp, 354418691, 64, 48, null);
        post(mp, 354418691, 0, 48, null);
        assertEquals(64, mp.getVideoWidth());
        assertEquals(48, mp.getVideoHeight());

        // Before any metadata arrives, getMetadata returns null rather than an empty map.
        assertNull(mp.getMetadata());
        post(mp, 285278214, 0, 0, "{\"title\":\"first\"}");
        // Text that is not JSON is dropped, and the title parsed earlier stays.
        post(mp, 285278214, 0, 0, "not json");
        assertEquals("first", mp.getMetadata().get("title"));
    }

    @Test
    public void nativeFrameFormatsAreMapped() throws Exception {
        MediaPlayer mp = player(null);
        List<Integer> formats = new ArrayList<>();
        mp.setOnVideoFrameListener((data, size, width, height, format, ts) -> formats.add(format));
        Method videoData = MediaPlayer.class.getDeclaredMethod("videoDataFromNative",
                Object.class, byte[].class, int.class, long.class, int.class);
        videoData.setAccessible(true);
        // Native formats 0, 16 and 32 map to YUV420P, JPEG and SEI; any other, such as 7, reaches
        // the listener as -1.
        for (int nativeFormat : new int[]{0, 16, 32, 7}) {
            // A one-byte buffer with size 1 and timestamp 0 is enough, since only the format is
            // recorded.
            videoData.invoke(null, new WeakReference<>(mp), new byte[1], 1, 0L, nativeFormat);
        }
        assertEquals(List.of(MediaPlayer.VIDEO_FORMAT_YUV420P, MediaPlayer.VIDEO_FORMAT_JPEG,
                MediaPlayer.VIDEO_FORMAT_SEI, -1), formats);
    }
}
