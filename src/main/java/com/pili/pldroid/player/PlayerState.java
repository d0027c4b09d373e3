/*
 * Names the nine player states as plain constants with no data or behaviour of their own.
 */
package com.pili.pldroid.player;

/**
 * The states a MediaPlayer moves through, read with getPlayerState.
 */
public enum PlayerState {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    BUFFERING,
    RECONNECTING,
    COMPLETED,
    ERROR
}
