package com.pili.pldroid.player;

/**
 * Only its name is used: it tags the wake lock that MediaPlayer.setWakeMode makes.
 */
public class PLMediaPlayer {
}
