package com.qiniu.qplayer.mediaEngine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.common.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer {
    private static final String TAG = "QPlayer";
    /**
     * This is 0 until nativeInit returns. setPlaySpeed refuses while it is 0.
     */
    private long mNativeContext = 0;
    private Context mAppContext;
    private String mVideoPath;
    private boolean mIsHardwareDecode = false;
    private boolean mIsLooping = false;
    /**
     * This is -1 until prepareAsync. It is restarted by seekTo.
     */
    private long mStartTimestampMs = -1;
    private PlayerState mPlayerState = PlayerState.IDLE;
    private long mBufferingStartTime = -1;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoBitrate = 0;
    private int mAudioBitrate = 0;
    private int mVideoFps = 0;
    private int mAudioFps = 0;
    private int mAudioSampleRate;
    private int mAudioChannels;

    private boolean mIsVideoDataCallback = false;
    private boolean mIsAudioDataCallback = false;
    private boolean mIsVideoRenderExternal = false;
    private boolean mIsAudioRenderExternal = false;

    private boolean mIsFirstVideoRendered = false;
    private boolean mIsFirstAudioRendered = false;

    private JSONObject mMetadata;

    private PowerManager.WakeLock mWakeLock = null;

    private Surface mSurface;

    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnVideoFrameListener mOnVideoFrameListener;
    private OnAudioFrameListener mOnAudioFrameListener;

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp        the MediaPlayer that is ready for playback
         * @param firstTime the media open consume time, in millisecond
         */
        void onPrepared(MediaPlayer mp, int firstTime);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    the MediaPlayer the info pertains to.
         * @param what  the type of info or warning, one of the MEDIA_INFO_* constants.
         * @param extra an extra code, specific to the info.
         */
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /**
     * Interface definition for a callback to be invoked when playback
     * of a media source has reached the end.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param mp the MediaPlayer that reached the end of the file
         */
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * error and/or info about the media or its playback.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp    the MediaPlayer the error pertains to
         * @param what  the type of error that has occurred:
         *              <ul>
         *              <li>{@link #MEDIA_ERROR_UNKNOWN}
         *              <li>{@link #ERROR_CODE_IO_ERROR}
         *              <li>{@link #ERROR_CODE_OPEN_FAILED}
         *              <li>{@link #ERROR_CODE_SEEK_FAILED}
         *              <li>{@link #ERROR_CODE_HW_DECODE_FAILURE}
         *              </ul>
         * @return True if the method handled the error
         */
        boolean onError(MediaPlayer mp, int what);
    }

    /**
     * Interface definition of a callback to be invoked indicating buffering
     * status of a media resource being streamed over the network.
     */
    public interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a media stream. The received
         * buffering percentage indicates how much of the content has been
         * buffered or played.
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the percentage of the content
         *                that has been buffered or played thus far
         */
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * the video size.
     */
    public interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size
         *
         * @param mp     the MediaPlayer associated with this callback
         * @param width  the width of the video
         * @param height the height of the video
         */
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * the completion of a seek operation.
     */
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the MediaPlayer that issued the seek operation
         */
        void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Interface definition of a callback to receive video frames from native layer
     */
    public interface OnVideoFrameListener {
        /**
         * Called to receive video frames
         *
         * @param data           the video data
         * @param size           the length of the data
         * @param width          the width of the video
         * @param height         the height of the video
         * @param preferFormat   the prefer format of the video data, value {@link #VIDEO_FORMAT_YUV420P},{@link #VIDEO_FORMAT_JPEG}, {@link #VIDEO_FORMAT_SEI} or -1 if unknown
         * @param timestampMills the pts of the frame
         */
        void onVideoFrame(byte[] data, int size, int width, int height, int preferFormat, long timestampMills);
    }

    public interface OnAudioFrameListener {
        /**
         * Called to receive audio frames
         *
         * @param data        the PCM data
         * @param size        the length of the data
         * @param sampleRate  the sample rate of the audio frame
         * @param channels    the channels of the audio frame
         * @param bitsPerChannel  the bits per channel of the audio frame
         * @param tsMs        the timestamp of the audio frame, in millisecond
         */
        void onAudioFrame(byte[] data, int size, int sampleRate, int channels, int bitsPerChannel, long tsMs);
    }

    public final static int MEDIA_INFO_UNKNOWN = 1;
    /**
     * First Video Frame Rendering
     */
    public final static int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /**
     * Connected
     */
    public static final int MEDIA_INFO_CONNECTED = 200;
    /**
     * 播放文件的媒体元数据
     */
    public static final int MEDIA_INFO_METADATA = 340;
    /**
     * Buffering start.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    /**
     * Buffering end.
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    /**
     * 切换为软解
     */
    public static final int MEDIA_INFO_SWITCHING_SW_DECODE = 802;
    /**
     * First Audio Frame Rendering
     */
    public static final int MEDIA_INFO_AUDIO_RENDERING_START = 10002;
    /**
     * Video rotation information
     */
    public static final int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001;
    /**
     * Frequency status statistics,gop time
     */
    public static final int MEDIA_INFO_VIDEO_GOP_TIME = 10003;
    /**
     * Frequency status statistics,video frame rendering
     */
    public static final int MEDIA_INFO_VIDEO_FRAME_RENDERING = 10004;
    /**
     * Frequency status statistics,audio frame rendering
     */
    public static final int MEDIA_INFO_AUDIO_FRAME_RENDERING = 10005;
    /**
     * Media information stats, the bitrate of video
     */
    public static final int MEDIA_INFO_VIDEO_BITRATE = 20001;
    /**
     * Media information stats, the fps of video
     */
    public static final int MEDIA_INFO_VIDEO_FPS = 20002;
    /**
     * Media information stats, the bitrate of audio
     */
    public static final int MEDIA_INFO_AUDIO_BITRATE = 20003;
    /**
     * Media information stats, the fps of audio
     */
    public static final int MEDIA_INFO_AUDIO_FPS = 20004;
    /**
     * unspecified media player error
     */
    public static final int MEDIA_ERROR_UNKNOWN = -1;
    /**
     * 底层打开错误
     */
    public static final int ERROR_CODE_OPEN_FAILED = -2;
    /**
     * 底层读数据错误
     */
    public static final int ERROR_CODE_IO_ERROR = -3;
    /**
     * 底层SEEK操作错误
     */
    public static final int ERROR_CODE_SEEK_FAILED = -4;
    /**
     * 硬解失败
     */
    public static final int ERROR_CODE_HW_DECODE_FAILURE = -2003;

    /**
     * These public values differ from the native codes mapped in onVideoFrameAvailable.
     */
    public static final int VIDEO_FORMAT_YUV420P = 0;
    public static final int VIDEO_FORMAT_JPEG = 1;
    public static final int VIDEO_FORMAT_SEI = 2;

    public static final String ACTION_NET = ConnectivityManager.CONNECTIVITY_ACTION;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    /**
     * init runs first because setAVOptions passes mNativeContext to native code and needs it set.
     * The "mediacodec" option is read before init, because nativeInit takes the hardware flag.
     * The receiver field is initialised before this body runs, so it is non-null at registration.
     */
    public MediaPlayer(Context context, AVOptions options) {
        mIsHardwareDecode = options != null && options.getInteger("mediacodec", 0) != 0;
        init(context);

        setAVOptions(options);

        if (context != null && mNetworkStatusReceiver != null) {
            context.registerReceiver(mNetworkStatusReceiver, new IntentFilter(ACTION_NET));
        }
    }

    /**
     * The receiver is unregistered and nulled under the lock, so a second release skips
     * unregistering. Unregistering twice would throw IllegalArgumentException.
     */
    public void release() {
        Log.i(TAG, "release +");

        synchronized (this) {
            if (mAppContext != null && mNetworkStatusReceiver != null) {
                mAppContext.unregisterReceiver(mNetworkStatusReceiver);
                mNetworkStatusReceiver = null;
            }
        }
        stayAwake(false);
        nativeUninit(mNativeContext);
        Log.i(TAG, "release -");
    }

    public void setDataSource(String path) {
        setDataSource(path, null);
    }

    /**
     * Headers are joined as "Key: Value\r\n" lines. {"Referer": "x"} becomes "Referer: x\r\n", and
     * an empty map sends an empty string. The path is only stored here and is opened by
     * prepareAsync.
     */
    public void setDataSource(String path, Map<String, String> headers) {
        if (headers != null) {
            String header_str = "";
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                header_str += entry.getKey();
                header_str += ": ";
                header_str += entry.getValue();
                header_str += "\r\n";
            }
            // HTTP headers for the stream request
            nativeSetParam(mNativeContext, 285213189, 0, header_str);
        }
        mVideoPath = path;
        Log.i(TAG, "setDataSource: " + mVideoPath);
    }

    /**
     * A null surface detaches rendering. The change goes to native code at once.
     */
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface +");

        mSurface = surface;
        nativeSetView(mNativeContext, mSurface);

        Log.i(TAG, "setSurface -");
    }

    /**
     * Same as setSurface, taking the surface from the holder. A null holder detaches rendering.
     */
    public void setDisplay(SurfaceHolder sh) {
        Log.i(TAG, "setDisplay +");
        if (sh == null) {
            mSurface = null;
        } else {
            mSurface = sh.getSurface();
        }
        nativeSetView(mNativeContext, mSurface);

        Log.i(TAG, "setDisplay -");
    }

    /**
     * Control the power settings while playing media.
     *
     * @param context the Context to use
     * @param mode    the Power mode that is desired. This has to be one of the
     *                power modes defined in {@link android.os.PowerManager} such as
     *                {@link android.os.PowerManager#PARTIAL_WAKE_LOCK},
     *                {@link android.os.PowerManager#SCREEN_DIM_WAKE_LOCK},
     *                {@link android.os.PowerManager#SCREEN_BRIGHT_WAKE_LOCK},
     *                {@link android.os.PowerManager#FULL_WAKE_LOCK}, or
     *                {@link android.os.PowerManager#ACQUIRE_CAUSES_WAKEUP}.
     *                <p/>
     *                Holding the wakelock requires our application to hold "android.permission.WAKE_LOCK" permission,
     *                please check Android document for details.
     */
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | mode,
                PLMediaPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Playing holds the wake lock set by setWakeMode; pause, stop, completion and release let it
     * go.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake) {
                mWakeLock.acquire();
            } else {
                mWakeLock.release();
            }
        }
    }

    public void setLooping(boolean looping) {
        Log.i(TAG, "setLooping " + looping);
        mIsLooping = looping;
    }

    /**
     * Prepares the player for playback, asynchronously.
     */
    public void prepareAsync() {
        Log.i(TAG, "prepareAsync");

        if (mVideoPath == null) {
            throw new IllegalStateException("must call setDataSource first !");
        }

        mPlayerState = PlayerState.PREPARING;
        mIsFirstVideoRendered = false;
        mIsFirstAudioRendered = false;

        mStartTimestampMs = System.currentTimeMillis();

        int ret = nativeOpen(mNativeContext, mVideoPath, 0) ;

        // A non-zero open result goes to the error listener as MEDIA_ERROR_UNKNOWN and leaves the
        // state at PREPARING.
        if (0 != ret) {
            Log.e(TAG, "Invalid surfaceHolder");
            onError(this, MEDIA_ERROR_UNKNOWN);
            return;
        }
        Log.i(TAG, "nativeOpen: "+ret);

        // enable raw video / audio data output
        if(mIsVideoDataCallback || mIsVideoRenderExternal) {
            setParam(285213488, mIsVideoRenderExternal ? 1 : 0);
        }
        if (mIsAudioDataCallback || mIsAudioRenderExternal) {
            setParam(285213489, mIsAudioRenderExternal ? 1 : 0);
        }
    }

    public void start() {
        Log.i(TAG, "start +");
        // The state is set before the native call, whatever it returns.
        mPlayerState = PlayerState.PLAYING;
        stayAwake(true);
        nativePlay(mNativeContext);
        Log.i(TAG, "start -");
    }

    /**
     * pause the player.
     */
    public void pause() {
        Log.i(TAG, "pause +");
        mPlayerState = PlayerState.PAUSED;
        stayAwake(false);
        nativePause(mNativeContext);
        Log.i(TAG, "pause -");
    }

    /**
     * stop the player.
     */
    public void stop() {
        Log.i(TAG, "stop +");
        // Stopping is tracked as COMPLETED.
        mPlayerState = PlayerState.COMPLETED;
        stayAwake(false);
        nativeStop(mNativeContext);
        Log.i(TAG, "stop -");
    }

    /**
     * It is the same as {@link #getPlayerState()} == {@link PlayerState#PLAYING}
     */
    public boolean isPlaying() {
        // This reflects only the Java-side state, so BUFFERING or RECONNECTING report false.
        return mPlayerState == PlayerState.PLAYING;
    }

    public PlayerState getPlayerState() {
        return mPlayerState;
    }

    /**
     * 设置播放位置
     *
     * @param msec timestamp,in millisecond
     */
    public void seekTo(int msec) {
        // BUFFERING_START is reported before the native seek without changing the state.
        // Restarting the timestamp makes later render-start and prepared timings count from this
        // seek. The first-render flags are not reset, so render-start events still fire once per
        // prepare.
        Log.i(TAG, "seekTo " + msec);
        onInfo(this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        mStartTimestampMs = System.currentTimeMillis();
        nativeSetPos(mNativeContext, msec);
        Log.i(TAG, "seekTo -");
    }

    /**
     * 获取播放位置
     *
     * @return player's current position, in millisecond
     */
    public long getCurrentPosition() {
        return nativeGetPos(mNativeContext);
    }

    public long getDuration() {
        return nativeGetDuration(mNativeContext);
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     *
     * @return the sample rate of the audio frame
     */
    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    /**
     *
     * @return the channels of the audio frame
     */
    public int getAudioChannels() {
        return mAudioChannels;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    public int getVideoFps() {
        return mVideoFps;
    }

    public int getAudioFps() {
        return mAudioFps;
    }

    public String getDataSource() {
        return mVideoPath;
    }

    public boolean isLooping() {
        return mIsLooping;
    }

    /**
     * A duration of exactly 0 counts as live. The value is queried from native code on every call.
     */
    public boolean isLiveStreaming() {
        return getDuration() == 0;
    }

    /**
     * 设置播放倍速
     *
     * @param speed 播放倍速
     *
     * @return true，设置成功；false，设置失败
     */
    public boolean setPlaySpeed(int speed) {
        // The call needs a native context and a non-live stream. It returns true once the param is
        // sent, whatever the native side does with it.
        if (mNativeContext != 0 && !isLiveStreaming()) {
            setParam(285212674, speed);
            return true;
        }
        return false;
    }

    /**
     * Sets the volume.
     *
     * @param volume the volume.
     */
    public void setVolume(int volume) {
        setParam(257, volume);
    }

    public void setVideoEnabled(boolean enabled) {
        // The value is inverted: enabled sends 0 and disabled sends 1.
        setParam(285212675, enabled ? 0 : 1);
    }

    public void setDebugLoggingEnabled(boolean enabled) {
        // Enabled sends 4 and disabled sends 0.
        setParam(285213472, enabled ? 4 : 0);
    }

    /**
     * This returns null until a metadata event has parsed. Each call builds a new map, and keys
     * whose value fails getString are logged and skipped.
     */
    public HashMap<String, String> getMetadata() {
        if (mMetadata == null) {
            Log.e(TAG, "Null metadata");
            return null;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        Iterator<String> iterator = mMetadata.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                result.put(key, mMetadata.getString(key));
            } catch (JSONException e) {
                Log.e(TAG, "Error when parsing metadata");
            }
        }
        return result;
    }

    /**
     * Sets some high-level player options.
     */
    public void setAVOptions(AVOptions options) {
        if (options == null) {
            Log.i(TAG, "Null AVOptions param");
            return;
        }
        /**
         * 是否打开硬件加速，非0：打开 0：关闭
         */
        if (options.containsKey("mediacodec")) {
            if (options.getInteger("mediacodec") != 0) {
                // This only ever sets hardware decode on. A value of 0 leaves an earlier true in
                // place.
                mIsHardwareDecode = true;
            }
            Log.i(TAG, "setAVOptions Hardware Decode: " + mIsHardwareDecode);
        }
        /**
         * 初始化连接超时时间，单位 ms
         */
        if (options.containsKey("timeout")) {
            int timeout = options.getInteger("timeout");
            setParam(285213184, timeout);
            Log.i(TAG, "setAVOptions KEY_PREPARE_TIMEOUT: " + timeout);
        }
        /**
         * 起播缓存时长, 单位 ms, 默认 500ms
         */
        if (options.containsKey("cache-buffer-duration")) {
            int duration = options.getInteger("cache-buffer-duration", 500);
            setParam(285213202, duration);
            Log.i(TAG, "setAVOptions KEY_CACHE_BUFFER_DURATION: " + duration);
        }

        /**
         * 设置最大缓冲时长，单位 ms, 默认 2000ms
         */
        if (options.containsKey("max-cache-buffer-duration")) {
            int duration = options.getInteger("max-cache-buffer-duration", 2000);
            setParam(285213201, duration);
            Log.i(TAG, "setAVOptions KEY_MAX_CACHE_BUFFER_DURATION: " + duration);
        }

        /**
         * 设置DRM解密Key
         */
        if (options.containsKey("drm-key")) {
            byte[] drm_key = options.getByteArray("drm-key");
            nativeSetParam(mNativeContext, 285213441, 0, drm_key);
            Log.i(TAG, "setAVOptions KEY_DRM_KEY");
        }

        /**
         * 配置缓存文件保存路径
         */
        if (options.containsKey("cache-dir")) {
            String cache_dir = options.getString("cache-dir");
            // Both params are sent in this order, the first with method 5 and no data, then the
            // directory string.
            nativeSetParam(mNativeContext, 285212768, 5, null);
            nativeSetParam(mNativeContext, 285212769, 0, cache_dir);
            Log.i(TAG, "setAVOptions cache dir: " + cache_dir);
        }

        /**
         * 设置优先输出的格式
         */
        if (options.containsKey("prefer-format")) {
            int prefer_fmt = options.getInteger("prefer-format");
            setParam(285212752, prefer_fmt);
            Log.i(TAG, "setAVOptions prefer format: " + prefer_fmt);
        }

        /**
         * 是否快速打开，1：打开 0：关闭, 默认:0
         */
        if (options.containsKey("fast-open")) {
            int fast_open = options.getInteger("fast-open", 0);
            setParam(33554432, fast_open);
            Log.i(TAG, "setAVOptions fast open: " + fast_open);
        }

        // Only exactly 1 enables a flag. Any other value, such as 2, counts as off.
        mIsVideoDataCallback = 1 == options.getInteger("video-data-callback", 0);
        mIsAudioDataCallback = 1 == options.getInteger("audio-data-callback", 0);
        mIsVideoRenderExternal = 1 == options.getInteger("video-render-external", 0);
        mIsAudioRenderExternal = 1 == options.getInteger("audio-render-external", 0);
        Log.i(TAG, "setAVOptions [v_callback, a_callback, v_render, a_render]: " + mIsVideoDataCallback + ", " + mIsAudioDataCallback + ", "
                + mIsVideoRenderExternal + ", " + mIsAudioRenderExternal);
    }

    /**
     * The context must be non-null, because getPackageName is called on it before any null check.
     * The WeakReference keeps the native side from holding this object alive. Native callbacks
     * drop events once it has been collected.
     */
    private void init(Context context) {

        Log.i(TAG, "init: 2.0.1, QPlayer-v1.1.0.40");

        mAppContext = context;

        // For package com.example.app this gives "/data/data/com.example.app/lib/".
        String lib_path = "/data/data/" + mAppContext.getPackageName() + "/lib/";

        mNativeContext = nativeInit(new WeakReference<MediaPlayer>(this), lib_path, mIsHardwareDecode ? 16777216 : 0);

        // This must follow nativeInit, because it passes mNativeContext to native code.
        recordBasicInfo();
        Log.i(TAG, "init done: " + mNativeContext);
    }

    //here for interface with native
    private native long nativeInit(Object weak_this, String lib_path, int flag);

    private native int nativeUninit(long nativeContext);

    private native int nativeSetView(long nativeContext, Object surface);

    private native int nativeOpen(long nativeContext, String path, int flag);

    private native int nativePlay(long nativeContext);

    private native int nativePause(long nativeContext);

    private native int nativeStop(long nativeContext);

    private native long nativeGetPos(long nativeContext);

    private native int nativeSetPos(long nativeContext, long pos);

    private native long nativeGetDuration(long nativeContext);

    private native int nativeGetParam(long nativeContext, int preference, int method, Object data);

    private native int nativeSetParam(long nativeContext, int preference, int method, Object data);

    private int getParam(int type, int param1) {
        return nativeGetParam(mNativeContext, type, param1, null);
    }

    private void setParam(int type, int param1) {
        nativeSetParam(mNativeContext, type, param1, null);
    }

    //here for call back from native
    private static void videoDataFromNative(
            Object weak_this, byte[] data, int size, long ts_ms, int prefer_fmt
    ) {
        MediaPlayer mp = (MediaPlayer) ((WeakReference) weak_this).get();
        if (mp == null) {
            return;
        }
        mp.onVideoFrameAvailable(data, size, mp.getVideoWidth(), mp.getVideoHeight(), prefer_fmt, ts_ms);
    }

    /**
     * Bits per channel is always reported as 16. Sample rate and channels are 0 until the native
     * event sets them.
     */
    private static void audioDataFromNative(
            Object weak_this, byte[] data, int size, long ts_ms
    ) {
        MediaPlayer mp = (MediaPlayer) ((WeakReference) weak_this).get();
        if (mp == null) {
            return;
        }
        mp.onAudioFrameAvailable(data, size, mp.getAudioSampleRate(), mp.getAudioChannels(), 16, ts_ms);
    }

    /**
     * Events arrive on the native thread. If the player has been collected, the event is dropped.
     */
    private static void postEventFromNative(
            Object weak_this, int what, int arg1, int arg2, Object data
    ) {
        Log.i(TAG, "postEventFromNative: " + Integer.toHexString(what) + ", " + arg1 + ", " + arg2);

        MediaPlayer mp = (MediaPlayer) ((WeakReference) weak_this).get();
        if (mp == null) {
            return;
        }

        // event codes are defined by the native player
        switch (what) {
            // These native events are all reported as ERROR_CODE_IO_ERROR. The state moves to
            // RECONNECTING unless the player is still preparing, in which case it stays PREPARING.
            case 285212674:
            case 285212752:
            case 285212753:
            case 285278210:
            case 285278215:
            case 285278216:
                if (mp.mPlayerState != PlayerState.PREPARING) {
                    mp.mPlayerState = PlayerState.RECONNECTING;
                }
                mp.onError(mp, ERROR_CODE_IO_ERROR);
                break;

            case 285212675:
            case 285212754:
            case 285278211:
            case 285278217:
                mp.onInfo(mp, MEDIA_INFO_CONNECTED, arg1);
                break;

            // media metadata
            case 285278214:
                // The payload must be a JSON string. A parse failure keeps the previous metadata
                // and sends no METADATA info.
                try {
                    mp.mMetadata = new JSONObject((String) data);
                    Log.i(TAG, "length = " + mp.mMetadata.length());
                    mp.onInfo(mp, MediaPlayer.MEDIA_INFO_METADATA, 0);
                } catch (JSONException e) {
                    Log.e(TAG, "JsonException when parsing metadata");
                }
                break;

            // hardware decode error
            case 335544321:
                mp.mPlayerState = PlayerState.ERROR;
                mp.onError(mp, ERROR_CODE_HW_DECODE_FAILURE);
                break;

            // prepared
            case 369098753:
                mp.onPrepared(mp);
                break;

            // open failed
            case 369098754:
                mp.mPlayerState = PlayerState.ERROR;
                mp.onError(mp, MediaPlayer.ERROR_CODE_OPEN_FAILED);
                break;

            // playback completed
            case 369098759:
                // With looping on, playback restarts through seekTo(0). No completion callback
                // fires and the state is left unchanged.
                if (mp.mIsLooping) {
                    mp.seekTo(0);
                } else {
                    mp.mPlayerState = PlayerState.COMPLETED;
                    mp.stayAwake(false);
                    mp.onCompletion(mp);
                }
                break;

            // seek complete
            case 369098757:
                mp.onSeekComplete(mp);
                break;

            // seek failed
            case 369098758:
                mp.mPlayerState = PlayerState.ERROR;
                mp.onError(mp, ERROR_CODE_SEEK_FAILED);
                break;

            // video size
            case 354418691:
                // Non-positive sizes are ignored, so the stored size keeps its last valid value.
                if (arg1 > 0 && arg2 > 0) {
                    mp.mVideoWidth = arg1;
                    mp.mVideoHeight = arg2;
                    mp.onVideoSizeChanged(mp, arg1, arg2);
                }
                break;

            // audio sample rate and channels
            case 353370115:
                // Non-positive values are ignored. These fields feed the audio frame callback.
                if (arg1 > 0 && arg2 > 0) {
                    mp.mAudioSampleRate = arg1;
                    mp.mAudioChannels = arg2;
                }
                break;

            // buffered amount
            case 402653185:
                // The percentage counts played plus buffered time against the duration. For
                // example, arg1 5000, position 10000 and duration 60000 give (5000 + 10000) * 100
                // / 60000 = 25. A zero duration skips the update, so live streams never report it
                // and the division never sees zero.
                if (mp.getDuration() != 0) {
                    mp.onBufferingUpdate(mp, (int) ((float) ((arg1 + mp.getCurrentPosition()) * 100L) / mp.getDuration()));
                }
                break;

            // The start time is kept so BUFFERING_END can report how long buffering lasted.
            case 402653206:
                mp.mPlayerState = PlayerState.BUFFERING;
                mp.mBufferingStartTime = System.currentTimeMillis();
                mp.onInfo(mp, MEDIA_INFO_BUFFERING_START, arg1);
                break;

            case 402653207:
                // The extra is the buffering time in milliseconds. A start at 1000 and an end at
                // 1350 gives 350.
                mp.mPlayerState = PlayerState.PLAYING;
                mp.onInfo(mp, MEDIA_INFO_BUFFERING_END, (int) (System.currentTimeMillis() - mp.mBufferingStartTime));
                break;

            case 402653188:
                mp.mVideoFps = arg1;
                mp.onInfo(mp, MEDIA_INFO_VIDEO_FPS, arg1);
                break;

            case 402653190:
                mp.mVideoBitrate = arg1;
                mp.onInfo(mp, MEDIA_INFO_VIDEO_BITRATE, arg1);
                break;

            case 402653189:
                mp.mAudioFps = arg1;
                mp.onInfo(mp, MEDIA_INFO_AUDIO_FPS, arg1);
                break;

            case 402653191:
                mp.mAudioBitrate = arg1;
                mp.onInfo(mp, MEDIA_INFO_AUDIO_BITRATE, arg1);
                break;

            case 402653187:
                mp.onInfo(mp, MEDIA_INFO_VIDEO_GOP_TIME, arg1);
                break;

            case 354418692:
                mp.onInfo(mp, MEDIA_INFO_VIDEO_FRAME_RENDERING, arg1);
                break;

            case 354418693:
                mp.onInfo(mp, MEDIA_INFO_VIDEO_ROTATION_CHANGED, arg1);
                break;

            case 353370116:
                mp.onInfo(mp, MEDIA_INFO_AUDIO_FRAME_RENDERING, arg1);
                break;

            // audio render start
            case 353370113:
                // Only the first audio render after prepareAsync reports a start time:
                // milliseconds since prepareAsync or the latest seekTo. Every render start also
                // reports BUFFERING_END with extra 0.
                if (!mp.mIsFirstAudioRendered) {
                    mp.mIsFirstAudioRendered = true;
                    mp.onInfo(mp, MEDIA_INFO_AUDIO_RENDERING_START, (int) (System.currentTimeMillis() - mp.mStartTimestampMs));
                }
                mp.onInfo(mp, MEDIA_INFO_BUFFERING_END, 0);
                break;

            // video render start
            case 354418689:
                // Same once-per-prepare rule as audio. The extra is milliseconds since the start
                // timestamp, and BUFFERING_END follows on every render start.
                if (!mp.mIsFirstVideoRendered) {
                    mp.mIsFirstVideoRendered = true;
                    mp.onInfo(mp, MEDIA_INFO_VIDEO_RENDERING_START, (int) (System.currentTimeMillis() - mp.mStartTimestampMs));
                }
                mp.onInfo(mp, MEDIA_INFO_BUFFERING_END, 0);
                break;

            default:
                break;
        }
    }
    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    private void recordBasicInfo() {
        String devId = Util.replaceNull(Util.getDeviceId(mAppContext));
        String appName = Util.replaceNull(Util.appName(mAppContext));
        String appVersion = Util.replaceNull(Util.appVersion(mAppContext));
        nativeSetParam(mNativeContext, 553648131, 0, devId);
        nativeSetParam(mNativeContext, 553648132, 0, "2.0.1");

        nativeSetParam(mNativeContext, 553648130, 0, appName);
        nativeSetParam(mNativeContext, 553648129, 0, appVersion);
    }

    /**
     * On Wi-Fi the SSID and signal strength are sent; on other non-"None" networks the carrier and
     * strength. Info arrays shorter than 2 or non-numeric strengths leave the defaults of null and
     * 0.
     */
    private void recordNetworkInfo() {
        String netType = Util.netType(mAppContext);
        boolean isWifi = netType.equals("WIFI");
        boolean isNone = netType.equals("None");

        String carrier = null;
        String apSsid = null;
        int wifiStrength = 0;
        int phoneStrength = 0;

        if (isWifi) {
            String[] apInfos = Util.getWifiInfo(mAppContext);
            if (apInfos != null && apInfos.length >= 2) {
                apSsid = apInfos[0];
                if (Util.isNumber(apInfos[1])) {
                    wifiStrength = Integer.parseInt(apInfos[1]);
                }
            }
        } else if (!isNone) {
            String[] phoneInfos = Util.getPhoneInfo(mAppContext);
            if (phoneInfos != null && phoneInfos.length >= 2) {
                carrier = phoneInfos[0];
                if (Util.isNumber(phoneInfos[1])) {
                    phoneStrength = Integer.parseInt(phoneInfos[1]);
                }
            }
        }

        nativeSetParam(mNativeContext, 536870913, 0, Util.replaceNull(netType));
        nativeSetParam(mNativeContext, 536870914, 0, Util.replaceNull(carrier));
        nativeSetParam(mNativeContext, 536870915, 0, Util.replaceNull(apSsid));
        nativeSetParam(mNativeContext, 536870916, wifiStrength, null);
        nativeSetParam(mNativeContext, 536870917, phoneStrength, null);

        Log.i(TAG, "network info: " + netType + ", " + carrier + ", " + apSsid + ", " + wifiStrength + ", " + phoneStrength);
    }

    /**
     * Network info is recorded before the listener check, so it is sent even when no listener is
     * set. PREPARED is only assigned inside the posted runnable, so without a prepared listener
     * the state stays PREPARING.
     */
    private void onPrepared(MediaPlayer player) {
        recordNetworkInfo();
        final int firstTime = (int) (System.currentTimeMillis() - mStartTimestampMs);
        Log.i(TAG, "onPrepared: " + firstTime + " ms");

        final OnPreparedListener listener = mOnPreparedListener;
        if (listener == null) {
            return;
        }
        // The listener runs later on the main thread. firstTime is computed here, before the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                player.mPlayerState = PlayerState.PREPARED;
                listener.onPrepared(player, firstTime);
            }
        });
    }
    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * This is called from native events and also from seekTo on the caller's thread. Either way
     * the listener runs on the main thread.
     */
    private void onInfo(MediaPlayer player, final int what, final int extra) {
        Log.i(TAG, "onInfo: " + what + ", " + extra);
        final OnInfoListener listener = mOnInfoListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInfo(player, what, extra);
            }
        });
    }
    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void onCompletion(final MediaPlayer player) {
        Log.i(TAG, "onCompletion");

        final OnCompletionListener listener = mOnCompletionListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompletion(player);
            }
        });
    }
    /**
     * Register a callback to be invoked when an error has happened
     * during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void onError(MediaPlayer player, final int what) {
        Log.e(TAG, "onError: " + what);
        final OnErrorListener listener = mOnErrorListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(player, what);
            }
        });
    }
    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    private void onBufferingUpdate(MediaPlayer player, final int percent) {
        Log.i(TAG, "onBufferingUpdate: " + percent);

        final OnBufferingUpdateListener listener = mOnBufferingUpdateListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBufferingUpdate(player, percent);
            }
        });
    }
    /**
     * Register a callback to be invoked when the video size is known or
     * updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * The size fields are written again here so direct callers also update them.
     */
    private void onVideoSizeChanged(MediaPlayer player, final int width, final int height) {
        Log.i(TAG, "onVideoSizeChanged: " + width + "x" + height);
        player.mVideoWidth = width;
        player.mVideoHeight = height;
        final OnVideoSizeChangedListener listener = mOnVideoSizeChangedListener;
        if (listener == null) {
            setParam(256, 0); //internal call
            return;
        }
        // The native parameter is sent only after the app's listener has run on the main thread.
        // Without a listener it is sent at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoSizeChanged(player, width, height);
                setParam(256, 0); //internal call
            }
        });
    }
    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    private void onSeekComplete(final MediaPlayer player) {
        Log.i(TAG, "onSeekComplete");

        final OnSeekCompleteListener listener = player.mOnSeekCompleteListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSeekComplete(player);
            }
        });
    }
    /**
     * Register a callback to be invoked when video frames are available
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoFrameListener(OnVideoFrameListener listener) {
        mOnVideoFrameListener = listener;
    }

    /**
     * This runs synchronously on the native callback thread, not the main thread. Native codes 0,
     * 16 and 32 differ from the public values 0, 1 and 2.
     */
    private void onVideoFrameAvailable(byte[] data, int size, int width, int height, int prefer_format, long timestamp) {
        if (mOnVideoFrameListener == null) {
            return;
        }

        // map the native format code to the public VIDEO_FORMAT_* value
        int format;
        switch (prefer_format) {
            case 0:
                format = VIDEO_FORMAT_YUV420P;
                break;

            case 16:
                format = VIDEO_FORMAT_JPEG;
                break;

            case 32:
                format = VIDEO_FORMAT_SEI;
                break;

            default:
                // Any other native code is passed on as -1.
                format = -1;
                break;
        }

        mOnVideoFrameListener.onVideoFrame(data, size, width, height, format, timestamp);
    }
    /**
     * Register a callback to be invoked when audio frames are available
     *
     * @param listener the callback that will be run
     */
    public void setOnAudioFrameListener(OnAudioFrameListener listener) {
        mOnAudioFrameListener = listener;
    }

    /**
     * This is called synchronously on the native callback thread, unlike the other listeners.
     */
    private void onAudioFrameAvailable(byte[] data, int size, int samplerate, int channels, int bits_per_channel, long timestamp) {
        if (mOnAudioFrameListener == null) {
            return;
        }

        mOnAudioFrameListener.onAudioFrame(data, size, samplerate, channels, bits_per_channel, timestamp);
    }

    /**
     * After a matching connectivity broadcast the network info is refreshed before the native
     * param is sent.
     */
    private BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!ACTION_NET.equals(intent.getAction())) {
                return;
            }

            Log.i(TAG, "onNetworkChanged !");
            recordNetworkInfo();
            // drop the current connection after a network change
            nativeSetParam(mNativeContext, 536870912, 0, null);
        }
    };

    static {
        // This runs when the class is initialised, before any native method. A missing
        // libQPlayer.so throws UnsatisfiedLinkError here.
        System.loadLibrary("QPlayer");
    }
}
