/*
 * Logs Media3 player events under the PLAYER tag: loading and playing flags, playback state names,
 * media item transitions and errors. It only reports events and never changes the player, and it
 * must be added to a player as a listener to receive callbacks.
 */
package com.sybetra.android.ui.player

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.sybetra.android.util.Log

class PlayerEventLogger : Player.Listener {
    override fun onIsLoadingChanged(isLoading: Boolean) {
        Log.d("PLAYER", "IS LOADING $isLoading")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Log.d("PLAYER", "IS PLAYING $isPlaying")
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Stays empty for any state outside the four known constants, so the log line then ends
        // right after PLAYBACK STATE.
        var message = ""
        when (playbackState) {
            Player.STATE_IDLE -> message = "idle"
            Player.STATE_BUFFERING -> message = "buffering"
            else -> {
                if (playbackState == Player.STATE_ENDED) {
                    message = "finished"
                } else if (playbackState == Player.STATE_READY) {
                    message = "ready"
                }
            }
        }
        Log.d("PLAYER", "PLAYBACK STATE $message")
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        Log.d("PLAYER", "TRANSITION $mediaItem, $reason")
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PLAYER", "error", error)
    }

    /**
     * The error is null here once the player's error has been cleared.
     */
    override fun onPlayerErrorChanged(error: PlaybackException?) {
        Log.e("PLAYER", "error changed", error)
    }
}
