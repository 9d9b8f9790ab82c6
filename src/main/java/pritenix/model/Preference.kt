/*
 * Pairs a state key with an untyped, non-null value. toPreference in PreferenceKt.kt builds one
 * from a key, and equality covers both fields.
 */
package pritenix.model

data class Preference(val key: PreferenceKey, val value: Any){
    /**
     * Some strings differ from their constant names: IsCtStarted maps to isContentStarted and
     * LastContentUpdateDuration to lastContentDuration. IsAdLoaded's string starts with an
     * uppercase letter, so exact-case matching is needed.
     */
    enum class PreferenceKey(val value: String) {
        PlayHead("playhead"),
        IsStalling("isStalling"),
        IsCtStarted("isContentStarted"),
        IsCtPaused("isContentPaused"),
        IsMuted("isMuted"),
        ContentPlayed("contentPlayed"),
        ContentRequested("contentRequested"),
        LastUpdateDuration("lastUpdateDuration"),
        LastContentUpdateDuration("lastContentDuration"),
        HeartbeatCount("heartbeatCount"),
        NextHeartBeatTime("nextHeartBeatTime"),
        IsPlayingContent("isPlayingContent"),
        IsAdStarted("isAdStarted"),
        IsPlayingAd("isPlayingAd"),
        IsAdPaused("isAdPaused"),
        IsAdLoaded("IsAdLoaded"),
        LastDurUpdateTime("lastDurUpdateTime"),
        AdPosUpdateTime("adPosUpdateTime"),
        CurrentState("currentState"),
        TotalAdBreakTime("totalAdBreakTime"),
        TotalAdPlaybackTime("totalAdPlaybackTime")
    }
}
