package com.galvevia.alarmclock.tools;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw resource in a loop, e.g. the outgoing call tone, until it is stopped.
 */
public class MyMediaPlayer {
    private MediaPlayer mMediaPlayer;

    public MyMediaPlayer(Context context, int rawResId) {
        // create returns null when the resource cannot be played.
        mMediaPlayer = MediaPlayer.create(context, rawResId);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(true);
        }
    }

    public void playMediaPlayer() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void stopMediaPlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    public void destroyMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
