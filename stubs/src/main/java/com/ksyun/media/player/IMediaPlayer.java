package com.ksyun.media.player;

/**
 * Stand-in for the player package's player interface: only the members the SDK calls.
 */
public interface IMediaPlayer {
    int getVideoWidth();

    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
