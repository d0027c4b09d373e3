/*
 * Keeps every option in one map keyed by name, where the setters store values and the typed
 * getters cast whatever is stored under a key. Reading a key with the wrong type throws
 * ClassCastException.
 */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * The options an app fills and hands to the MediaPlayer constructor, keyed by the names that
 * MediaPlayer.setAVOptions reads, such as "timeout" or "video-data-callback".
 */
public class AVOptions {
    private final Map<String, Object> mOptions = new HashMap<String, Object>();

    public boolean containsKey(String key) {
        return mOptions.containsKey(key);
    }

    public int getInteger(String key) {
        // Unboxes the stored Integer, so an absent key throws NullPointerException. That is why
        // the two-argument form checks containsKey first.
        return (Integer) mOptions.get(key);
    }

    /**
     * @return the value, or defaultValue when the key is absent
     */
    public int getInteger(String key, int defaultValue) {
        return containsKey(key) ? getInteger(key) : defaultValue;
    }

    public String getString(String key) {
        return (String) mOptions.get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) mOptions.get(key);
    }

    public void setInteger(String key, int value) {
        mOptions.put(key, value);
    }

    public void setString(String key, String value) {
        mOptions.put(key, value);
    }

    public void setByteArray(String key, byte[] value) {
        mOptions.put(key, value);
    }
}
