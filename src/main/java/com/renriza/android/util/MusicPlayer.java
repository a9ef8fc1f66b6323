package com.renriza.android.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.renriza.mobilesdk.LogUtils;

import java.io.IOException;

/**
 * Streams the preview of one background-music track at a time. play() starts a new preview,
 * pause() and resume() hold and continue it, stop() releases it.
 */
public class MusicPlayer {

    private static final String TAG = MusicPlayer.class.getSimpleName();

    private MediaPlayer mMediaPlayer;
    private boolean mPrepared;
    private boolean mPaused;

    /**
     * Stops any preview playing and starts streaming url; playback begins once enough has loaded.
     */
    @SuppressWarnings("deprecation")
    public void play(String url) {
        stop();
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        mPrepared = false;
        mPaused = false;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mMediaPlayer) {
                    return;
                }
                mPrepared = true;
                // A pause asked for while loading keeps the preview held.
                if (!mPaused) {
                    mp.start();
                }
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogUtils.println(TAG, "cannot play " + url + ": " + e);
            stop();
        }
    }

    public void pause() {
        mPaused = true;
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void resume() {
        mPaused = false;
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }
}
