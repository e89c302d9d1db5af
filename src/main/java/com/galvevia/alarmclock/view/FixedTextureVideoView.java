/*
 * Keeps one MediaPlayer drawing into a Surface made from this TextureView's SurfaceTexture, and
 * lets callers ask to play before anything is ready. setVideoPath and onSurfaceTextureAvailable
 * both call openVideo, which goes on only once both the path and the surface exist. It frees any
 * old player and starts an asynchronous prepare. The prepared callback sets isPrepared and replays
 * start() if isTargetPlaying is still set, so until then start() and pause() only record what the
 * caller wants. Destroying the surface frees the player and the surface, and a new surface reopens
 * the same path.
 */
package com.galvevia.alarmclock.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a video file on a TextureView, like VideoView, at a fixed size set by setFixedSize. The
 * player is opened once both the path and the surface are there; start() before that plays as soon
 * as it is prepared. OnPlayListener.onPlay is called each time playback starts.
 */
public class FixedTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface OnPlayListener {
        void onPlay();
    }

    private final String TAG = "FixedTextureVideoView";
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mPath;
    /**
     * isPrepared guards every call into mMediaPlayer. isTargetPlaying holds what the caller last
     * asked for and survives release, so a reopened player starts by itself if playing was wanted.
     */
    private boolean isPrepared = false;
    private boolean isTargetPlaying = false;
    /**
     * Zero or a negative value in either one leaves measuring to TextureView.
     */
    private int mFixedWidth, mFixedHeight;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private OnPlayListener mOnPlayListener;

    public FixedTextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public FixedTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public FixedTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    public void setFixedSize(int width, int height) {
        mFixedWidth = width;
        mFixedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mFixedWidth > 0 && mFixedHeight > 0) {
            setMeasuredDimension(mFixedWidth, mFixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setVideoPath(String path) {
        mPath = path;
        openVideo();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnPlayPauseListener(OnPlayListener listener) {
        mOnPlayListener = listener;
    }

    public void start() {
        // Recorded first, so a start before preparation is carried out later by the prepared
        // callback, which also fires onPlay at that point.
        isTargetPlaying = true;
        if (isPrepared) {
            mMediaPlayer.start();
            if (mOnPlayListener != null) {
                mOnPlayListener.onPlay();
            }
        }
    }

    public void pause() {
        // Clearing the wish before preparation keeps the prepared callback from starting playback.
        isTargetPlaying = false;
        if (isPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return isPrepared && mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        // Until the player is prepared, these getters report 0 instead of touching it.
        return isPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    private void openVideo() {
        if (mPath == null || mSurface == null) {
            return;
        }
        // A second path or a new surface replaces the old player rather than adding another one.
        release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                if (isTargetPlaying) {
                    start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end clears the wish to play, so a later reopen does not replay by
                // itself.
                isTargetPlaying = false;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        try {
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // On failure the player is freed and isPrepared stays false, so start() then only
            // records the wish.
            Log.w(TAG, "openVideo: " + mPath, e);
            release();
        }
    }

    private void release() {
        // Cleared before freeing, so queries and start() stop using the player at once.
        isPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Also runs when the view gets a surface again after the old one was destroyed. The same
        // path then reopens from the beginning and plays if the wish to play is still set.
        mSurface = new Surface(surface);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true tells TextureView it may free the SurfaceTexture, now that nothing draws
        // into it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
