package exoplayer.conviva;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import ed.j_2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import o5.e1_2;
import o5.i1_2;
import o5.m1_2;
import o5.o0_2;
import o5.q0_2;
import o5.y_2;
import o5.z0_2;

import app.analytics.g_2;
import app.analytics.s_2;

import q6.b0_2;

import z5.b_2;

public class ExoPlayerConvivaTracker extends ConvivaBaseTracker implements b_2,
        q0_2.d_2, hd.a_2, g_2.g_3 {
    public static final int UNSET = 0;
    private static final String TAG = ConvivaBaseTracker.class.getName();
    protected Object lock;
    protected boolean videoOnly;
    private Handler handler;
    private ExoPlayer player;
    private String streamUrl;
    private boolean cdnIpPending;
    private int videoBitrate;
    private int videoAvgBitrate;
    private int audioBitrate;
    private int audioAvgBitrate;
    private int totalBitrate;
    private int totalAvgBitrate;
    private int lastDurationSec;
    private float frameRate;
    private long playheadPosition;
    private int bufferLength;

    private String describeError(o0_2 error) {
        String msg = "Player Error";
        if (error != null) {
            int exceptionType = error.a;
            msg = "[" + exceptionType + "]: " + error.f();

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
        // videoOnly is true when the first check on track type 1 holds; the second check runs only
        // when it does not.
        videoOnly = player.U().E.contains(1);
        if (!videoOnly) {
            videoOnly = !player.K().a(1);
        }
    }

    private void reportVideoBitrate(b0_2 mediaLoadData) {
        if (mediaLoadData != null && mediaLoadData.c != null &&
                -1 != mediaLoadData.c.h) {

            int trackType = mediaLoadData.b;
            if (0 == trackType) {
                // With audio set to UNSET (0) below, the sum that follows is video alone; e.g.
                // 2_500_000 bps reports 2500 Kbps.
                videoBitrate = mediaLoadData.c.h;
                // as long as we track video/audio separately, leave audio bitrate unset
                audioBitrate = UNSET;
            } else if (1 == trackType) {
                audioBitrate = mediaLoadData.c.h;
            } else if (2 == trackType) {
                videoBitrate = mediaLoadData.c.h;
            }

            // A field at -1 fails this test; onTrackSelectionParametersChanged sets audio to -1 so
            // the video-only branch reports instead.
            if (audioBitrate >= 0 && videoBitrate >= 0) {
                // The report below truncates when dividing by 1000: 128_000 + 2_500_000 bps sends
                // 2628 Kbps, and under 1000 bps sends 0.
                updatePlaybackPosition();
                // report bitrate in Kbps
                reportBitrate((audioBitrate + videoBitrate) / 1000, /*avg*/ true);
                // Stored in bps, unlike the Kbps value reported; onLoadCompleted checks it against
                // -1.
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
     * Handles the c.i bitrates of every track type and reports them with theoretical false;
     * videoOnly is refreshed first.
     */
    private void reportAudioBitrate(b0_2 mediaLoadData) {
        if (mediaLoadData != null && mediaLoadData.c != null) {
            updateVideoOnlyFlag();
            // A value of -1 is skipped, so such formats leave the stored values untouched.
            if (-1 != mediaLoadData.c.i) {
                int trackType = mediaLoadData.b;

                if (0 == trackType) {
                    videoAvgBitrate = mediaLoadData.c.i;
                    // as long as we track video/audio separately, leave audio bitrate unset
                    audioAvgBitrate = UNSET;
                } else if (1 == trackType) {
                    audioAvgBitrate = mediaLoadData.c.i;
                } else if (2 == trackType) {
                    videoAvgBitrate = mediaLoadData.c.i;
                }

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
        cdnIpPending = true;
    }

    /**
     * Examples: ("en","English") gives "[en]:English", ("und","English") gives "English",
     * ("en",null) gives "en", and (null,null) gives null, which callers skip.
     */
    private String formatTrackLabel(String language, String label) {
        String result;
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
                playheadPosition = player.m();
                // bufferLength is the difference between s0() and the play head time
                bufferLength = (int) (player.s0() - player.m());
            }
        } catch (Exception e) {
            // Any player exception is printed and leaves the previous position and buffer values
            // in place.
            e.printStackTrace();
        }
    }

    private String getFrameworkName() {
        return "ExoPlayer";
    }

    private String getStreamUrl() {
        return streamUrl;
    }

    private void resolveCdnIp(q6.y_2 loadEventInfo) {
        // resolve and report IP of current CDN being accessed
        InetAddress cdnAddr = null;
        try {
            cdnAddr = InetAddress.getByName(loadEventInfo.c.getHost());
            String ipAddr = cdnAddr.getHostAddress();
            Log.d(TAG, "[CDN IP Addr] " + cdnAddr.getHostAddress() + " [Host] " + cdnAddr.getHostName());
            if (ipAddr != null && !ipAddr.isEmpty()) {
                reportCdnIp(ipAddr);
            }
        } catch (UnknownHostException e) {
            //ignore
        }
    }

    private void releasePlayer() {
        // Shares lock with sendHeartbeat and sendPlayerState; lock must be set before any of them
        // runs.
        synchronized (lock) {
            if (player != null) {
                player.N0(this);
                player = null;
                playerState = s_2.UNKNOWN;
            }

            if (handler != null) {
                // Drops every pending heartbeat and state post, so none runs after the player is
                // gone.
                handler.removeCallbacksAndMessages(null);
            }

            // Nulls client, so every later report becomes a no-op.
            super.v();
        }
    }

    private void sendHeartbeat() {
        synchronized (lock) {
            updatePlaybackPosition();
            reportPlaybackTimes(playheadPosition, bufferLength);
        }
    }

    private void sendPlayerState() {
        synchronized (lock) {
            if (player != null) {
                int state = player.getPlaybackState();
                updatePlaybackPosition();
                updatePlaybackState(player.l(), state);
            }
        }
    }

    private void updatePlaybackState(boolean playWhenReady, int playbackState) {
        s_2 newState = null;
        // State 1 and any unlisted state leave the reported state unchanged.
        switch (playbackState) {
            case 2:
                newState = s_2.BUFFERING;
                break;
            case 4:
                newState = s_2.STOPPED;
                break;
            case 1:
                break;
            case 3:
                if (playWhenReady && player != null) {
                    // isPlaying wins; otherwise Q() equal to 1 reports PAUSED and anything else
                    // BUFFERING.
                    setPlayerState(player.isPlaying() ? s_2.PLAYING : player.Q() == 1 ? s_2.PAUSED : s_2.BUFFERING);
                    int currentDurationSec = (int) player.getDuration() / 1000;
                    // Duration goes out in whole seconds only when it changes and is positive;
                    // e.g. 95_400 ms reports 95 once.
                    if (lastDurationSec != currentDurationSec && currentDurationSec > 0) {
                        reportDuration((int) player.getDuration() / 1000);
                        lastDurationSec = currentDurationSec;
                    }
                } else {
                    newState = s_2.PAUSED;
                }
                break;
        }

        if (newState != null) {
            setPlayerState(newState);
        }
    }

    private void startCdnIpLookup(q6.y_2 loadEventInfo) {
        // resolve IP of CDN in load event info and report it
        if (loadEventInfo != null && loadEventInfo.c != null && cdnIpPending) {

            updatePlaybackPosition();

            // the DNS lookup runs on a background thread
            Runnable endRunner = () -> {
                resolveCdnIp(loadEventInfo);
            };

            Thread lookupThread = new Thread(endRunner);
            lookupThread.start();

            // Cleared right after the thread starts, so one request from y yields at most one
            // lookup, even if that lookup fails.
            cdnIpPending = false; // report only once
        }
    }

    private void reportFrameRate(b0_2 mediaLoadData) {
        // report video frame rate
        if (mediaLoadData != null && mediaLoadData.c != null) {
            float frameRate = (int) mediaLoadData.c.z;
            // Compares the truncated rate, so 29.97 and 29.5 both count as 29 and change nothing.
            if (this.frameRate != frameRate && frameRate >= 0) {
                reportEncodedFrameRate((int) frameRate);
                this.frameRate = frameRate;
                Log.d(TAG, "[mFrameRate] " + this.frameRate);
            }
        }
    }

    private void postHeartbeat() {
        if (player != null && handler != null) {
            // Work is posted so the player is read on the handler's thread; nothing is posted
            // while either is null.
            handler.post(() -> { sendHeartbeat(); });
        }
    }

    private void postPlayerState() {
        if (player != null && handler != null) {
            handler.post(() -> { sendPlayerState(); });
        }
    }

    @Override
    public void h() {
        postHeartbeat();
    }

    // ExoPlayer events

    @Override
    public void onAudioCodecError(b_2.a_2 eventTime, Exception audioCodecError) {
        reportError(audioCodecError.getLocalizedMessage(), j_2.FATAL);
    }

    @Override
    public void onAudioSinkError(b_2.a_2 eventTime, Exception audioSinkError) {
        reportError(audioSinkError.getLocalizedMessage(), j_2.WARNING);
    }

    @Override
    public void onDownstreamFormatChanged(b_2.a_2 eventTime,
                                          b0_2 mediaLoadData) {
        // reportAudioBitrate refreshes videoOnly before reportVideoBitrate reads it, so keep this
        // order.
        reportAudioBitrate(mediaLoadData);
        reportVideoBitrate(mediaLoadData);
        reportFrameRate(mediaLoadData);
    }

    @Override
    public void onDroppedVideoFrames(b_2.a_2 eventTime, int droppedFrames,
                                     long elapsedMs) {
        // Zero counts are not sent.
        if (droppedFrames > 0) {
            reportDroppedFrames(droppedFrames);
        }
    }

    @Override
    public void onIsPlayingChanged(b_2.a_2 eventTime, boolean isPlaying) {
        if (player != null) {
            int state = player.getPlaybackState();
            updatePlaybackPosition();
            updatePlaybackState(player.l(), state);
        }
    }

    @Override
    public void onLoadCompleted(b_2.a_2 eventTime,
                                q6.y_2 loadEventInfo, b0_2 mediaLoadData) {
        if (mediaLoadData.c != null) {
            updateVideoOnlyFlag();
            // Bitrates are reported from here only while the stored total is still -1.
            if (-1 == totalAvgBitrate && mediaLoadData.c.i >= 0) {
                reportAudioBitrate(mediaLoadData);
            }
            if (-1 == totalBitrate && mediaLoadData.c.h >= 0) {
                reportVideoBitrate(mediaLoadData);
            }
            reportFrameRate(mediaLoadData);
        }
        // Runs regardless of mediaLoadData, so the first completed load after a request triggers
        // the lookup.
        startCdnIpLookup(loadEventInfo);
    }

    @Override
    public void onLoadError(b_2.a_2 eventTime,
                            q6.y_2 loadEventInfo, b0_2 mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Failed loads also trigger the lookup, since the host is known even when the load fails.
        startCdnIpLookup(loadEventInfo);
    }

    @Override
    public void onPlayWhenReadyChanged(b_2.a_2 eventTime,
                                       boolean playWhenReady, int reason) {
        Log.d(TAG, "onPlayWhenReadyChanged: " + playWhenReady + reason);
        int state = 0;
        // Reason 5 maps to state 4 (STOPPED below) and reason 1 to state 3; any other reason
        // leaves state 0, which changes nothing.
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
    public void onPlaybackStateChanged(b_2.a_2 eventTime, int state) {
        updatePlaybackPosition();
        updatePlaybackState(player.l(), state);
    }

    @Override
    public void onPlayerError(b_2.a_2 eventTime, o0_2 error) {
        updatePlaybackPosition();
        // State is set to STOPPED before the error report, whether or not that report goes out.
        setPlayerState(s_2.STOPPED);
        try {
            // If reading client.l throws, the catch still reports the error, so it is not lost to
            // that check.
            if (client.l.get()) {
                reportError(describeError(error), j_2.FATAL);
            }
        } catch (Exception e) {
            Log.e(TAG, "Looks like you might be on an older version of Core SDK. Try updating to the latest version." + e.getMessage());
            reportError(describeError(error), j_2.FATAL);
        }
    }

    @Override
    public void onPositionDiscontinuity(b_2.a_2 eventTime,
                                        int reason) {
        // Only discontinuity reason 1 closes the seek that onSeekStarted opened.
        if (reason == 1) {
            updatePlaybackPosition();
            reportSeekEnded();
        }
    }

    @Override
    public void onSeekStarted(b_2.a_2 eventTime) {
        updatePlaybackPosition();
        reportSeekStarted();
    }

    @Override
    public void onTimelineChanged(b_2.a_2 eventTime, int reason) {
        try {
            // Any failure reading the timeline is swallowed, leaving the last reported duration in
            // place.
            long duration = eventTime.b.r(player.v0(), new z0_2.d_2()).e();
            if (lastDurationSec != duration && duration > 0) {
                reportDuration((int) (duration / 1000));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onTrackSelectionParametersChanged(b_2.a_2 eventTime, e1_2 parameters) {
        b_2.super.onTrackSelectionParametersChanged(eventTime, parameters);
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
    public void onTracksChanged(i1_2 tracks) {
        boolean audio = false;
        boolean subs = false;
        boolean cc = false;
        for (i1_2.a_2 tgp : tracks.c()) {
            // Type 1 groups report audio language and type 3 groups report text; a track counts
            // only when both its group and the track are selected.
            if (tgp.f() == 1) {
                boolean groupSelected = tgp.h();
                for (int ti = 0; ti < tgp.a; ti++) {
                    final boolean trackSelected = tgp.k(ti);
                    if (groupSelected && trackSelected) {
                        final y_2 fmt = tgp.d(ti);
                        final String trackLang = formatTrackLabel(fmt.d, fmt.b);
                        if (trackLang != null) {
                            reportAudioLanguage(trackLang);
                            audio = true;
                        }
                    }
                }
            } else if (tgp.f() == 3) {
                boolean groupSelected = tgp.h();
                for (int ti = 0; ti < tgp.a; ti++) {
                    final boolean trackSelected = tgp.k(ti);
                    if (groupSelected && trackSelected) {
                        final y_2 fmt = tgp.d(ti);
                        final String trackLang = formatTrackLabel(fmt.d, fmt.b);
                        if (trackLang != null) {
                            if (fmt.f == 64 ||
                                    Objects.equals(fmt.o, "application/cea-608") ||
                                    Objects.equals(fmt.o, "application/cea-708") ||
                                    Objects.equals(fmt.o, "application/x-mp4-cea-608")) {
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
        // The "off" reports clear a language no longer selected; subtitles and captions share
        // captionsActive, so only the kind reported last is cleared.
        if (!audio && audioLanguageReported) {
            // no audio tracks were selected, clear any earlier reported state
            reportAudioLanguage("off");
        }
        if (!subs && subtitlesReported && !captionsActive) {
            // no subtitles were selected, clear earlier reported state
            reportSubtitlesLanguage("off");
        }
        if (!cc && closedCaptionsReported && captionsActive) {
            // no closed captions were selected, clear earlier reported state
            reportClosedCaptionsLanguage("off");
        }
    }

    @Override
    public void onVideoCodecError(b_2.a_2 eventTime,
                                  Exception videoCodecError) {
        reportError(videoCodecError.getLocalizedMessage(), j_2.FATAL);
    }

    @Override
    public void onVideoSizeChanged(b_2.a_2 eventTime, int width,
                                   int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        updatePlaybackPosition();
        reportResolution(width, height);
    }

    // ConvivaBaseTracker

    @Override
    public void v() {
        if (player != null && handler != null) {
            // Release runs on the handler after any queued posts; with no player or handler
            // nothing is released and client stays set.
            handler.post(() -> { releasePlayer(); });
        }
    }

    @Override
    public void y(String sessionKey) {
        // Only the CDN IP key has an effect; null or empty keys are ignored.
        if (sessionKey != null && !sessionKey.isEmpty()) {
            if ("Conviva.playback_cdn_ip".equals(sessionKey)) {
                // CDN IP reporting was requested
                requestCdnIpReport();
            }
        }
    }

    @Override
    public void z() {
        // Sends framework metadata with module type "EX-M3", then queues a state report.
        super.putFrameworkMetadata(getFrameworkName(), getStreamUrl(), "EX-M3");
        postPlayerState();
    }

    @Override
    public void onTracksChanged(b_2.a_2 eventTime, i1_2 tracks) {
        b_2.super.onTracksChanged(eventTime, tracks);
        updateVideoOnlyFlag();
    }

    @Override
    public void onVideoSizeChanged(b_2.a_2 eventTime, m1_2 videoSize) {
        updatePlaybackPosition();
        reportResolution(videoSize.a, videoSize.b);
    }
}
