/*
 * Listens to an ExoPlayer as both analytics listener and player listener and turns its events into
 * the base tracker's reports: state, bitrates, frame rate, resolution, duration, seeks, errors,
 * track languages and a one-shot CDN IP lookup. Player callbacks report straight away, while
 * heartbeats, startSession's state snapshot and release are posted to a Handler on the player's
 * application looper and run under lock. Bitrate, duration and frame-rate fields cache the last
 * values so only changes are sent. requestMetric arms the CDN lookup and the next load event runs
 * it on a new thread. release() detaches the listeners and nulls both player and client.
 */
package exoplayer.conviva;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import app.analytics.ErrorSeverity;
import app.analytics.HeartbeatListener;
import app.analytics.PlaybackState2;
import app.analytics.VideoAnalytics;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import hd.ConvivaProxy;

public class ExoPlayerConvivaTracker extends ConvivaBaseTracker implements AnalyticsListener,
        Player.Listener, ConvivaProxy, HeartbeatListener {
    /**
     * Stored into the audio bitrate fields for muxed (type 0) formats, so the audio part counts as
     * known and adds nothing to the sum.
     */
    public static final int UNSET = 0;
    private static final String TAG = ConvivaBaseTracker.class.getName();
    /**
     * Guards the posted heartbeat, state and release tasks; the event callbacks do not take it.
     */
    protected Object lock;
    /**
     * True when audio is disabled or absent, which lets the video bitrate alone be reported.
     */
    protected boolean videoOnly;
    /**
     * Bound to the player's application looper; releasePlayer removes its pending posts.
     */
    private Handler handler;
    private ExoPlayer player;
    private String streamUrl;
    /**
     * Set by requestMetric and cleared as soon as a lookup thread starts.
     */
    private boolean cdnIpPending;
    /**
     * Bitrate fields hold bits per second, or -1 while unknown. The *Bitrate fields come from
     * Format.averageBitrate and the *AvgBitrate fields from Format.bitrate.
     */
    private int videoBitrate;
    private int videoAvgBitrate;
    private int audioBitrate;
    private int audioAvgBitrate;
    /**
     * Last sum reported, or -1 until the first report; onLoadCompleted uses -1 to decide whether
     * to report.
     */
    private int totalBitrate;
    private int totalAvgBitrate;
    /**
     * Last duration sent, in seconds; 0 at first, and an equal value is not sent again.
     */
    private int lastDurationSec;
    /**
     * Last frame rate sent, truncated to a whole number; starts at 0.
     */
    private float frameRate;
    /**
     * Both are refreshed by updatePlaybackPosition, in milliseconds.
     */
    private long playheadPosition;
    private int bufferLength;

    /** Read by PlayerProxyFactory to load the class. */
    public static int loadCheck;

    /**
     * PlayerProxyFactory's constructor: reports to the analytics what the ExoPlayer does, on the
     * player's thread, until release. No bitrate is known yet (-1).
     */
    public ExoPlayerConvivaTracker(Object player, VideoAnalytics analytics) {
        // The argument must be an ExoPlayer, or the cast throws ClassCastException.
        this.player = (ExoPlayer) player;
        client = analytics;
        lock = new Object();
        // Posting to the application looper runs heartbeat, state and release work on the thread
        // from which the player must be accessed.
        handler = new Handler(this.player.getApplicationLooper());
        // Start false rather than null so these Boolean fields can be unboxed in onTracksChanged.
        audioLanguageReported = subtitlesReported = closedCaptionsReported = captionsActive = false;
        // -1 means unknown; both bitrate reporters need values of at least 0 before they send
        // anything.
        videoBitrate = videoAvgBitrate = audioBitrate = audioAvgBitrate = totalBitrate = totalAvgBitrate = -1;
        // Listeners are attached only after every field is set, since callbacks read them.
        this.player.addAnalyticsListener(this);
        this.player.addListener(this);
    }

    private String describeError(PlaybackException error) {
        String msg = "Player Error";
        // A null error gives the plain text "Player Error"; otherwise the text is "[code]: name",
        // plus " - cause" for code 2004 when the cause has a message.
        if (error != null) {
            int exceptionType = error.errorCode;
            msg = "[" + exceptionType + "]: " + error.getErrorCodeName();

            // for error code 2004, append the message of the cause
            if (exceptionType == 2004) {
                Throwable cause = error.getCause();
                if (cause != null) {
                    String internalMsg = cause.getMessage();
                    if (!TextUtils.isEmpty(internalMsg)) {
                        msg += " - " + internalMsg;
                    }
                }
            }
        }
        return msg;
    }

    private void updateVideoOnlyFlag() {
        // Track type 1 is audio: the flag is true when audio is disabled in the selection
        // parameters or the current tracks hold no audio.
        videoOnly = player.getTrackSelectionParameters().disabledTrackTypes.contains(1);
        if (!videoOnly) {
            videoOnly = !player.getCurrentTracks().containsType(1);
        }
    }

    private void reportVideoBitrate(MediaLoadData mediaLoadData) {
        // An unknown average bitrate (-1) leaves every field unchanged.
        if (mediaLoadData != null && mediaLoadData.trackFormat != null &&
                -1 != mediaLoadData.trackFormat.averageBitrate) {

            int trackType = mediaLoadData.trackType;
            // Type 0 is a muxed default track, 1 audio and 2 video. A muxed value is stored as
            // video with audio forced to UNSET, so the sum equals the muxed value.
            if (0 == trackType) {
                videoBitrate = mediaLoadData.trackFormat.averageBitrate;
                // as long as we track video/audio separately, leave audio bitrate unset
                audioBitrate = UNSET;
            } else if (1 == trackType) {
                audioBitrate = mediaLoadData.trackFormat.averageBitrate;
            } else if (2 == trackType) {
                videoBitrate = mediaLoadData.trackFormat.averageBitrate;
            }

            // For example, audio 128000 and video 2000000 give 2128000 / 1000 = 2128 kbps, sent
            // with theoretical true under the avg key. Until audio is known, video alone is sent
            // only when videoOnly is set.
            if (audioBitrate >= 0 && videoBitrate >= 0) {
                updatePlaybackPosition();
                // report bitrate in Kbps
                reportBitrate((audioBitrate + videoBitrate) / 1000, /*avg*/ true);
                // The total is kept in bits per second, not kbps, and marks the first report for
                // onLoadCompleted.
                totalBitrate = audioBitrate + videoBitrate;
            } else if (videoBitrate >= 0 && videoOnly) {
                Log.d(TAG, "Video only bitrate = [" + videoBitrate + "]");
                updatePlaybackPosition();
                reportBitrate(videoBitrate / 1000, /*avg*/ true);
                totalBitrate = videoBitrate;
            }
        }
    }

    /**
     * Handles the format bitrates of every track type and reports them with theoretical false;
     * videoOnly is refreshed first.
     */
    private void reportAudioBitrate(MediaLoadData mediaLoadData) {
        if (mediaLoadData != null && mediaLoadData.trackFormat != null) {
            // Refreshed before the videoOnly branch below reads it; onDownstreamFormatChanged
            // calls this first, so reportVideoBitrate sees the fresh flag too.
            updateVideoOnlyFlag();
            if (-1 != mediaLoadData.trackFormat.bitrate) {
                int trackType = mediaLoadData.trackType;

                if (0 == trackType) {
                    videoAvgBitrate = mediaLoadData.trackFormat.bitrate;
                    // as long as we track video/audio separately, leave audio bitrate unset
                    audioAvgBitrate = UNSET;
                } else if (1 == trackType) {
                    audioAvgBitrate = mediaLoadData.trackFormat.bitrate;
                } else if (2 == trackType) {
                    videoAvgBitrate = mediaLoadData.trackFormat.bitrate;
                }

                // For example, 96000 plus 1500000 gives 1596 kbps, sent with theoretical false
                // under the playback_bitrate key.
                if (audioAvgBitrate >= 0 && videoAvgBitrate >= 0) {
                    updatePlaybackPosition();
                    // report bitrate in Kbps
                    reportBitrate((audioAvgBitrate + videoAvgBitrate) / 1000, /*avg*/ false);
                    totalAvgBitrate = audioAvgBitrate + videoAvgBitrate;
                } else if (videoAvgBitrate >= 0 && videoOnly) {
                    updatePlaybackPosition();
                    reportBitrate(videoAvgBitrate / 1000, false);
                    totalAvgBitrate = videoAvgBitrate;
                }
            }
        }
    }

    private void requestCdnIpReport() {
        // Only arms the lookup; it runs on the next load completion or load error.
        cdnIpPending = true;
    }

    private String formatTrackLabel(String language, String label) {
        String result;
        // Examples: "en" with "English" gives "[en]:English", "und" with "English" gives
        // "English", "en" with null gives "en", and a null or "und" language with a null label
        // gives null, which callers skip.
        if (language == null || language.equals("und") || label == null) {
            if (language != null && !language.equals("und")) {
                result = language;
            } else if (label != null) {
                result = label;
            } else {
                result = null;
            }
        } else {
            result = String.format("[%s]:%s", language, label);
        }
        return result;
    }

    private void updatePlaybackPosition() {
        try {
            if (player != null) {
                playheadPosition = player.getCurrentPosition();
                // bufferLength is the difference between the buffered position and the play head time
                bufferLength = (int) (player.getBufferedPosition() - player.getCurrentPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getFrameworkName() {
        return "ExoPlayer";
    }

    private String getStreamUrl() {
        return streamUrl;
    }

    private void resolveCdnIp(LoadEventInfo loadEventInfo) {
        // resolve and report IP of current CDN being accessed
        InetAddress cdnAddr = null;
        try {
            // A blocking DNS lookup that runs on the lookup thread; an unknown host is ignored and
            // nothing is reported.
            cdnAddr = InetAddress.getByName(loadEventInfo.uri.getHost());
            String ipAddr = cdnAddr.getHostAddress();
            Log.d(TAG, "[CDN IP Addr] " + cdnAddr.getHostAddress() + " [Host] " + cdnAddr.getHostName());
            if (ipAddr != null && !ipAddr.isEmpty()) {
                // Called from the lookup thread, not from the player's looper.
                reportCdnIp(ipAddr);
            }
        } catch (UnknownHostException e) {
            //ignore
        }
    }

    private void releasePlayer() {
        // Reached through release() on the looper; lock keeps it from interleaving with heartbeat
        // and state tasks.
        synchronized (lock) {
            if (player != null) {
                player.removeAnalyticsListener(this);
                player.removeListener(this);
                player = null;
                playerState = PlaybackState2.UNKNOWN;
            }

            if (handler != null) {
                // A null token removes every pending heartbeat and state post.
                handler.removeCallbacksAndMessages(null);
            }

            // client is cleared last, after the player is detached, so nothing reports afterwards.
            super.release();
        }
    }

    private void sendHeartbeat() {
        synchronized (lock) {
            // The position is refreshed first so the times sent are current; once released, a
            // leftover task finds player and client null and sends nothing.
            updatePlaybackPosition();
            reportPlaybackTimes(playheadPosition, bufferLength);
        }
    }

    private void sendPlayerState() {
        synchronized (lock) {
            if (player != null) {
                int state = player.getPlaybackState();
                // Takes a fresh snapshot from the player for startSession.
                updatePlaybackPosition();
                updatePlaybackState(player.getPlayWhenReady(), state);
            }
        }
    }

    private void updatePlaybackState(boolean playWhenReady, int playbackState) {
        PlaybackState2 newState = null;
        // Player states are 1 idle, 2 buffering, 3 ready and 4 ended. Idle and any other value,
        // such as the 0 from onPlayWhenReadyChanged, leave the state unchanged.
        switch (playbackState) {
            case 2:
                newState = PlaybackState2.BUFFERING;
                break;
            case 4:
                newState = PlaybackState2.STOPPED;
                break;
            case 1:
                break;
            case 3:
                // Ready with playWhenReady asks the player; ready without it is PAUSED.
                if (playWhenReady && player != null) {
                    // isPlaying wins; otherwise suppression reason 1 reports PAUSED and anything else
                    // BUFFERING.
                    setPlayerState(player.isPlaying() ? PlaybackState2.PLAYING : player.getPlaybackSuppressionReason() == 1 ? PlaybackState2.PAUSED : PlaybackState2.BUFFERING);
                    // Sent only when positive and changed, e.g. 125400 ms gives 125 s.
                    int currentDurationSec = (int) player.getDuration() / 1000;
                    if (lastDurationSec != currentDurationSec && currentDurationSec > 0) {
                        reportDuration((int) player.getDuration() / 1000);
                        lastDurationSec = currentDurationSec;
                    }
                } else {
                    newState = PlaybackState2.PAUSED;
                }
                break;
        }

        if (newState != null) {
            setPlayerState(newState);
        }
    }

    private void startCdnIpLookup(LoadEventInfo loadEventInfo) {
        // resolve IP of CDN in load event info and report it
        if (loadEventInfo != null && loadEventInfo.uri != null && cdnIpPending) {

            updatePlaybackPosition();

            // the DNS lookup runs on a background thread
            Runnable endRunner = () -> {
                resolveCdnIp(loadEventInfo);
            };

            // A new thread for each lookup; nothing waits on it, and the result arrives later
            // through resolveCdnIp.
            Thread lookupThread = new Thread(endRunner);
            lookupThread.start();

            // Cleared right after the thread starts, so one request from requestMetric yields at most one
            // lookup, even if that lookup fails.
            cdnIpPending = false; // report only once
        }
    }

    private void reportFrameRate(MediaLoadData mediaLoadData) {
        // report video frame rate
        if (mediaLoadData != null && mediaLoadData.trackFormat != null) {
            // Truncated to a whole number, e.g. 29.97 becomes 29. The unknown value -1 fails the
            // >= 0 test. Only a change is sent, so a first rate of 0 matches the initial field and
            // is never sent.
            float frameRate = (int) mediaLoadData.trackFormat.frameRate;
            if (this.frameRate != frameRate && frameRate >= 0) {
                reportEncodedFrameRate((int) frameRate);
                this.frameRate = frameRate;
                Log.d(TAG, "[mFrameRate] " + this.frameRate);
            }
        }
    }

    private void postHeartbeat() {
        // After releasePlayer sets player to null, heartbeats stop being posted.
        if (player != null && handler != null) {
            handler.post(() -> { sendHeartbeat(); });
        }
    }

    private void postPlayerState() {
        if (player != null && handler != null) {
            handler.post(() -> { sendPlayerState(); });
        }
    }

    @Override
    public void onHeartbeat() {
        // May arrive on any thread; posting moves the work onto the player's looper.
        postHeartbeat();
    }

    // ExoPlayer events

    @Override
    public void onAudioCodecError(AnalyticsListener.EventTime eventTime, Exception audioCodecError) {
        // Video and audio codec errors are fatal; audio sink errors are only warnings.
        reportError(audioCodecError.getLocalizedMessage(), ErrorSeverity.FATAL);
    }

    @Override
    public void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception audioSinkError) {
        reportError(audioSinkError.getLocalizedMessage(), ErrorSeverity.WARNING);
    }

    @Override
    public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime,
                                          MediaLoadData mediaLoadData) {
        // Format.bitrate goes first, then averageBitrate, then frame rate.
        reportAudioBitrate(mediaLoadData);
        reportVideoBitrate(mediaLoadData);
        reportFrameRate(mediaLoadData);
    }

    @Override
    public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames,
                                     long elapsedMs) {
        if (droppedFrames > 0) {
            reportDroppedFrames(droppedFrames);
        }
    }

    @Override
    public void onIsPlayingChanged(AnalyticsListener.EventTime eventTime, boolean isPlaying) {
        // The state comes from the player rather than the isPlaying argument, so PAUSED and
        // BUFFERING can be told apart.
        if (player != null) {
            int state = player.getPlaybackState();
            updatePlaybackPosition();
            updatePlaybackState(player.getPlayWhenReady(), state);
        }
    }

    @Override
    public void onLoadCompleted(AnalyticsListener.EventTime eventTime,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (mediaLoadData.trackFormat != null) {
            updateVideoOnlyFlag();
            // Bitrates are sent from here only until the first total exists; after that, changes
            // come through onDownstreamFormatChanged.
            if (-1 == totalAvgBitrate && mediaLoadData.trackFormat.bitrate >= 0) {
                reportAudioBitrate(mediaLoadData);
            }
            if (-1 == totalBitrate && mediaLoadData.trackFormat.averageBitrate >= 0) {
                reportVideoBitrate(mediaLoadData);
            }
            reportFrameRate(mediaLoadData);
        }
        // Runs for every completed load, including those with no format, so an armed lookup is
        // served by the next load.
        startCdnIpLookup(loadEventInfo);
    }

    @Override
    public void onLoadError(AnalyticsListener.EventTime eventTime,
                            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Failed loads still carry a URI, so the lookup can also happen after an error.
        startCdnIpLookup(loadEventInfo);
    }

    @Override
    public void onPlayWhenReadyChanged(AnalyticsListener.EventTime eventTime,
                                       boolean playWhenReady, int reason) {
        Log.d(TAG, "onPlayWhenReadyChanged: " + playWhenReady + reason);
        // Reason 5 (end of media item) maps to ended (4) and so STOPPED. Reason 1 (user request)
        // maps to ready (3), which gives PAUSED without playWhenReady and asks the player
        // otherwise. Any other reason leaves 0 and changes nothing.
        int state = 0;
        switch (reason) {
            case 5:
                state = 4;
                break;
            case 1:
                state = 3;
            default:
        }
        updatePlaybackState(playWhenReady, state);
    }

    @Override
    public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
        updatePlaybackPosition();
        updatePlaybackState(player.getPlayWhenReady(), state);
    }

    @Override
    public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
        updatePlaybackPosition();
        // STOPPED is set before the error; a fatal report sends STOPPED to the client again.
        setPlayerState(PlaybackState2.STOPPED);
        try {
            // If reading client.playerErrorReporting throws, the catch still reports the error, so it is not lost to
            // that check.
            if (client.playerErrorReporting.get()) {
                // When the flag is false, only the STOPPED state above is sent. A null client
                // throws here, and the catch then reaches reportError, which does nothing.
                reportError(describeError(error), ErrorSeverity.FATAL);
            }
        } catch (Exception e) {
            Log.e(TAG, "Looks like you might be on an older version of Core SDK. Try updating to the latest version." + e.getMessage());
            reportError(describeError(error), ErrorSeverity.FATAL);
        }
    }

    @Override
    public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime,
                                        int reason) {
        // Reason 1 is a seek, which pairs this end with onSeekStarted.
        if (reason == 1) {
            updatePlaybackPosition();
            reportSeekEnded();
        }
    }

    @Override
    public void onSeekStarted(AnalyticsListener.EventTime eventTime) {
        updatePlaybackPosition();
        reportSeekStarted();
    }

    @Override
    public void onTimelineChanged(AnalyticsListener.EventTime eventTime, int reason) {
        try {
            // Uses the window of the current item in the event's timeline. An unset duration is
            // negative and fails duration > 0, and any exception from the lookup sends nothing.
            long duration = eventTime.timeline.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window()).getDurationMs();
            if (lastDurationSec != (int) (duration / 1000) && duration > 0) {
                reportDuration((int) (duration / 1000));
                lastDurationSec = (int) (duration / 1000);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onTrackSelectionParametersChanged(AnalyticsListener.EventTime eventTime, TrackSelectionParameters parameters) {
        AnalyticsListener.super.onTrackSelectionParametersChanged(eventTime, parameters);
        updateVideoOnlyFlag();
        if (videoOnly) {
            // clear audio bitrates to trigger sending video bitrate values
            audioAvgBitrate = audioBitrate = -1;
            updatePlaybackPosition();
            if (videoAvgBitrate > -1) {
                reportBitrate(videoAvgBitrate / 1000, false);
                totalAvgBitrate = videoAvgBitrate;
            }
            if (videoBitrate > -1) {
                reportBitrate(videoBitrate / 1000, true);
                totalBitrate = videoBitrate;
            }
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        boolean audio = false;
        boolean subs = false;
        boolean cc = false;
        // Only audio groups (type 1) and text groups (type 3) are examined. Each track that is
        // selected within a selected group is reported in turn.
        for (Tracks.Group tgp : tracks.getGroups()) {
            if (tgp.getType() == 1) {
                boolean groupSelected = tgp.isSelected();
                for (int ti = 0; ti < tgp.length; ti++) {
                    final boolean trackSelected = tgp.isTrackSelected(ti);
                    if (groupSelected && trackSelected) {
                        final Format fmt = tgp.getTrackFormat(ti);
                        final String trackLang = formatTrackLabel(fmt.language, fmt.label);
                        if (trackLang != null) {
                            reportAudioLanguage(trackLang);
                            audio = true;
                        }
                    }
                }
            } else if (tgp.getType() == 3) {
                boolean groupSelected = tgp.isSelected();
                for (int ti = 0; ti < tgp.length; ti++) {
                    final boolean trackSelected = tgp.isTrackSelected(ti);
                    if (groupSelected && trackSelected) {
                        final Format fmt = tgp.getTrackFormat(ti);
                        final String trackLang = formatTrackLabel(fmt.language, fmt.label);
                        if (trackLang != null) {
                            if (fmt.roleFlags == 64 ||
                                    Objects.equals(fmt.sampleMimeType, "application/cea-608") ||
                                    Objects.equals(fmt.sampleMimeType, "application/cea-708") ||
                                    Objects.equals(fmt.sampleMimeType, "application/x-mp4-cea-608")) {
                                // role flags of 64 or a CEA-608/708 mime type mean closed captions
                                reportClosedCaptionsLanguage(trackLang);
                                cc = true;
                            } else {
                                // all other options are classified as subtitles
                                reportSubtitlesLanguage(trackLang);
                                subs = true;
                            }
                        }
                    }
                }
            }
        }
        // Reporting "off" sets audioLanguageReported again, so "off" is sent on each later change
        // with no selected audio.
        if (!audio && audioLanguageReported) {
            // no audio tracks were selected, clear any earlier reported state
            reportAudioLanguage("off");
        }
        // captionsActive decides which text kind is cleared: subtitles only when they were the
        // last text reported.
        if (!subs && subtitlesReported && !captionsActive) {
            // no subtitles were selected, clear earlier reported state
            reportSubtitlesLanguage("off");
        }
        // Closed captions are cleared only when they were the last text reported.
        if (!cc && closedCaptionsReported && captionsActive) {
            // no closed captions were selected, clear earlier reported state
            reportClosedCaptionsLanguage("off");
        }
    }

    @Override
    public void onVideoCodecError(AnalyticsListener.EventTime eventTime,
                                  Exception videoCodecError) {
        reportError(videoCodecError.getLocalizedMessage(), ErrorSeverity.FATAL);
    }

    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width,
                                   int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        updatePlaybackPosition();
        reportResolution(width, height);
    }

    // ConvivaBaseTracker

    @Override
    public void release() {
        // Release is posted rather than done at once; if the player is already null, nothing
        // happens.
        if (player != null && handler != null) {
            handler.post(() -> { releasePlayer(); });
        }
    }

    @Override
    public void requestMetric(String sessionKey) {
        // Only the CDN IP key has an effect; null, empty and other keys are ignored.
        if (sessionKey != null && !sessionKey.isEmpty()) {
            if ("Conviva.playback_cdn_ip".equals(sessionKey)) {
                // CDN IP reporting was requested
                requestCdnIpReport();
            }
        }
    }

    @Override
    public void startSession() {
        // Sends id "ExoPlayer", the value of getStreamUrl as the version and "EX-M3" as the type,
        // then posts a state snapshot so the session starts with the player's current state.
        super.putFrameworkMetadata(getFrameworkName(), getStreamUrl(), "EX-M3");
        postPlayerState();
    }

    @Override
    public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
        // This analytics overload only refreshes videoOnly; the Player.Listener overload reports
        // the languages.
        AnalyticsListener.super.onTracksChanged(eventTime, tracks);
        updateVideoOnlyFlag();
    }

    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
        // Same as the older overload: the position is refreshed, then width and height are sent.
        updatePlaybackPosition();
        reportResolution(videoSize.width, videoSize.height);
    }
}
