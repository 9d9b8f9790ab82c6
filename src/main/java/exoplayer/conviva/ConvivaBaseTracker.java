/*
 * Holds the analytics client plus the last state and language flags it has sent, and turns player
 * facts into client calls under fixed key strings. Every report method does nothing while client
 * is null, so after release() later reports are dropped. Subclasses set client and call these
 * helpers from player events. playerState and the language flags record what was already sent, so
 * repeats can be skipped or cleared later.
 */
package exoplayer.conviva;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.analytics.ErrorSeverity;
import app.analytics.PlaybackState2;
import app.analytics.VideoAnalytics;

public class ConvivaBaseTracker {
    /**
     * May be null; each method checks it before calling, and release() sets it back to null.
     */
    protected VideoAnalytics client;

    /**
     * Last state sent through setPlayerState; an equal request is ignored.
     */
    protected PlaybackState2 playerState;

    /**
     * Each flag becomes true once a language of that kind has been sent, so a subclass knows there
     * is something to clear with "off" later.
     */
    protected Boolean audioLanguageReported;
    protected Boolean subtitlesReported;
    protected Boolean closedCaptionsReported;
    /**
     * True after closed captions were last reported and false after subtitles, so only the text
     * kind currently shown gets cleared.
     */
    protected Boolean captionsActive;

    /**
     * Version and id are added only when non-null and non-empty, while moduleName and
     * moduleVersion are always added. For example, id "ExoPlayer" with a null version gives a map
     * with the framework, moduleName and moduleVersion entries only.
     */
    protected void putFrameworkMetadata(String id, String version, String type) {
        Map<String, Object> metaMap = new HashMap<>();
        if (version != null && !version.isEmpty()) {
            metaMap.put("Conviva.frameworkVersion", version);
        }
        if (id != null && !id.isEmpty()) {
            metaMap.put("Conviva.framework", id);
        }
        metaMap.put("moduleName", type);
        metaMap.put("moduleVersion", "4.0.1");

        if (client != null) {
            client.setPlayerMetadata(metaMap);
        }
    }

    protected void reportError(String msg, ErrorSeverity severity) {
        if (client != null) {
            // FATAL also sets the client's state to STOPPED before the error is sent, but the
            // playerState field is left as it was. Any other severity, null included, is sent as
            // WARNING.
            if (ErrorSeverity.FATAL == severity) {
                client.setPlaybackState("Conviva.playback_state", PlaybackState2.STOPPED);
                client.reportError(msg, ErrorSeverity.FATAL);
            } else {
                client.reportError(msg, ErrorSeverity.WARNING);
            }
        }
    }

    protected void reportAudioLanguage(String language) {
        setLanguage("Conviva.playback_audio_language", language);
        audioLanguageReported = true;
    }

    protected void reportCdnIp(String ip) {
        if (client != null) {
            // ip must be non-null; an empty string sends nothing.
            if (!ip.isEmpty()) {
                client.setPlaybackState("Conviva.playback_cdn_ip", ip, "CONVIVA");
            }
        }
    }

    protected void reportClosedCaptionsLanguage(String language) {
        setLanguage("Conviva.playback_closed_captions_language", language);
        closedCaptionsReported = true;
        captionsActive = true;
    }

    protected void reportDroppedFrames(int droppedFrames) {
        if (client != null) {
            // Zero and negative counts are not sent.
            if (droppedFrames > 0) {
                client.setPlaybackState("Conviva.playback_dropped_frames_count", droppedFrames);
            }
        }
    }

    protected void reportDuration(int duration) {
        if (client != null) {
            // Only a positive duration is sent, as a metadata update rather than a playback state.
            if (duration > 0) {
                Map map = new HashMap<String, Object>();
                map.put("Conviva.duration", duration);
                client.updateMetadata(map);
            }
        }
    }

    protected void reportEncodedFrameRate(int frameRate) {
        if (client != null) {
            // Zero is sent; only negative rates are skipped.
            if (frameRate >= 0) {
                client.setPlaybackState("Conviva.playback_encoded_frame_rate", frameRate);
            }
        }
    }

    protected void setLanguage(String key, String value) {
        // value is passed through as given, null included; with no client or an empty key, a debug
        // line is logged instead.
        if (client != null && !key.isEmpty()) {
            client.setPlaybackState(key, value, Boolean.TRUE);
        } else {
            Log.d(this.getClass().getSimpleName(), "setLanguage: is called but either Key is empty or Client is Null");
        }
    }

    protected void reportBitrate(int bitrate, boolean theoretical) {
        // Negative bitrates are skipped; the value is sent as an Integer in the unit the caller
        // chose.
        if (client != null && bitrate >= 0) {
            Integer b = bitrate;
            // theoretical false goes to the playback_bitrate key and true to the avg_bitrate key.
            if (!theoretical) {
                client.setPlaybackState("Conviva.playback_bitrate", b, Boolean.TRUE);
            } else {
                client.setPlaybackState("Conviva.playback_avg_bitrate", b, Boolean.TRUE);
            }
        }
    }

    protected void reportSeekEnded() {
        if (client != null) {
            client.setPlaybackState("Conviva.playback_seek_ended");
        }
    }

    protected void reportSeekStarted() {
        if (client != null) {
            client.setPlaybackState("Conviva.playback_seek_started");
        }
    }

    protected void setPlayerState(PlaybackState2 state) {
        // Equal states return before any call, so repeated events send one report.
        if (state.equals(playerState)) {
            return;
        }
        if (client != null) {
            // Only these four states reach the client; any other value, such as UNKNOWN, is stored
            // without a report.
            switch (state) {
                case BUFFERING:
                    client.setPlaybackState("Conviva.playback_state", PlaybackState2.BUFFERING);
                    break;
                case STOPPED:
                    client.setPlaybackState("Conviva.playback_state", PlaybackState2.STOPPED);
                    break;
                case PLAYING:
                    client.setPlaybackState("Conviva.playback_state", PlaybackState2.PLAYING);
                    break;
                case PAUSED:
                    client.setPlaybackState("Conviva.playback_state", PlaybackState2.PAUSED);
                    break;
            }
            // Updated only when client is non-null, so a state asked for with no client is not
            // marked as sent.
            playerState = state;
        }
    }

    protected void reportSubtitlesLanguage(String language) {
        setLanguage("Conviva.playback_subtitles_language", language);
        subtitlesReported = true;
        captionsActive = false;
    }

    protected void reportResolution(int width, int height) {
        if (client != null) {
            client.setPlaybackState("Conviva.playback_resolution", width, height);
        }
    }

    protected void reportPlaybackTimes(long playheadPosition, int bufferLength) {
        if (client != null) {
            client.setPlaybackState("Conviva.playback_head_time", playheadPosition);
            // Any negative length becomes -1, e.g. -350 is sent as -1.
            if (bufferLength < 0) {
                bufferLength = -1;
            }
            client.setPlaybackState("Conviva.playback_buffer_length", bufferLength);
        }
    }

    protected void release() {
        // Later report calls become no-ops; the flags and playerState keep their values.
        client = null;
    }
}
