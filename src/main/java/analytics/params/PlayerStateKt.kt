/*
 * Typed getters and setters over a ParamHolder for player and ad state, keyed by the aliased
 * PlayerState keys. Setters wrap each value with its key through paramOf and hand it to put, while
 * getters read through the holder's index operator and cast to the expected nullable type. Most
 * getters turn a missing entry into 0 or false, so a missing key reads the same as a stored zero
 * or false. A stored value of a different type makes the unchecked cast throw ClassCastException.
 */
package analytics.params

import pritenix.model.Preference.PreferenceKey as PlayerState
import pritenix.model.Preference as paramOf
import app.ads.PlaybackState2 as PlaybackState

/**
 * Callers must pass the type the matching getter casts to, here Int, or later reads fail.
 */
fun ParamHolder.setContentRequested(value: Int) {
    put(paramOf(PlayerState.ContentRequested, value))
}

fun ParamHolder.setHeartbeatCount(value: Int) {
    put(paramOf(PlayerState.HeartbeatCount, value))
}

fun ParamHolder.setLastDurUpdateTime(value: Long) {
    put(paramOf(PlayerState.LastDurUpdateTime, value))
}

fun ParamHolder.setIsMuted(value: Boolean) {
    put(paramOf(PlayerState.IsMuted, value))
}

fun ParamHolder.setNextHeartBeatTime(value: Long) {
    put(paramOf(PlayerState.NextHeartBeatTime, value))
}

fun ParamHolder.setIsPlayingAd(value: Boolean) {
    put(paramOf(PlayerState.IsPlayingAd, value))
}

fun ParamHolder.setIsStalling(value: Boolean) {
    put(paramOf(PlayerState.IsStalling, value))
}

/**
 * A missing ContentPlayed entry yields 0 through the elvis fallback.
 */
fun ParamHolder.getContentPlayed(): Int = this[PlayerState.ContentPlayed] as Int? ?: 0

/**
 * Has no default: returns null when no play head has been stored.
 */
fun ParamHolder.getPlayHead(): Long? = this[PlayerState.PlayHead] as Long?

fun ParamHolder.getContentRequested(): Int = this[PlayerState.ContentRequested] as Int? ?: 0

/**
 * Also nullable, so callers must handle a state that was never set.
 */
fun ParamHolder.getCurrentState(): PlaybackState? = this[PlayerState.CurrentState] as PlaybackState?

fun ParamHolder.getHeartbeatCount(): Int = this[PlayerState.HeartbeatCount] as Int? ?: 0

/**
 * The Int literal 0 becomes the Long fallback, so an absent entry reads as 0L.
 */
fun ParamHolder.getLastDurUpdateTime(): Long = this[PlayerState.LastDurUpdateTime] as Long? ?: 0

fun ParamHolder.getNextHeartBeatTime(): Long = this[PlayerState.NextHeartBeatTime] as Long? ?: 0

fun ParamHolder.getTotalAdBreakTime(): Long = this[PlayerState.TotalAdBreakTime] as Long? ?: 0

fun ParamHolder.getTotalAdPlaybackTime(): Long = this[PlayerState.TotalAdPlaybackTime] as Long? ?: 0

/**
 * Boolean flags default to false when their key is absent.
 */
fun ParamHolder.isAdPaused(): Boolean = this[PlayerState.IsAdPaused] as Boolean? ?: false

fun ParamHolder.isAdStarted(): Boolean = this[PlayerState.IsAdStarted] as Boolean? ?: false

fun ParamHolder.isCtPaused(): Boolean = this[PlayerState.IsCtPaused] as Boolean? ?: false

fun ParamHolder.isCtStarted(): Boolean = this[PlayerState.IsCtStarted] as Boolean? ?: false

fun ParamHolder.isMuted(): Boolean = this[PlayerState.IsMuted] as Boolean? ?: false

fun ParamHolder.isPlayingAd(): Boolean = this[PlayerState.IsPlayingAd] as Boolean? ?: false

fun ParamHolder.isStalling(): Boolean = this[PlayerState.IsStalling] as Boolean? ?: false

fun ParamHolder.setLastUpdateDuration(value: Boolean) {
    put(paramOf(PlayerState.LastUpdateDuration, value))
}

fun ParamHolder.setIsAdLoaded(value: Boolean) {
    put(paramOf(PlayerState.IsAdLoaded, value))
}

fun ParamHolder.setIsAdPaused(value: Boolean) {
    put(paramOf(PlayerState.IsAdPaused, value))
}

fun ParamHolder.setAdPosUpdateTime(value: Long) {
    put(paramOf(PlayerState.AdPosUpdateTime, value))
}

fun ParamHolder.setIsAdStarted(value: Boolean) {
    put(paramOf(PlayerState.IsAdStarted, value))
}

fun ParamHolder.setIsCtPaused(value: Boolean) {
    put(paramOf(PlayerState.IsCtPaused, value))
}

fun ParamHolder.setIsCtStarted(value: Boolean) {
    put(paramOf(PlayerState.IsCtStarted, value))
}

fun ParamHolder.setContentPlayed(value: Int) {
    put(paramOf(PlayerState.ContentPlayed, value))
}

/**
 * Takes a nullable value so callers can forward a possibly missing position directly.
 */
fun ParamHolder.setPlayHead(value: Long?) {
    // A null value skips put entirely, so any play head stored earlier stays readable through
    // getPlayHead.
    value?.let {
        put(paramOf(PlayerState.PlayHead, it))
    }
}

fun ParamHolder.setLastContentUpdateDuration(value: Long) {
    put(paramOf(PlayerState.LastContentUpdateDuration, value))
}
