package com.ixletor.vstb7.player

/**
 * Allows to specify and get to the preferred audio and subtitle language.
 */
interface LanguageTrackSelector {
    /**
     * By default both lists are empty and both setters do nothing, so an implementation that
     * overrides nothing reports no languages and ignores preferences.
     */
    val availableAudioLanguages: List<AudioLanguageInfo>
        get() = emptyList()
    val availableSubtitleLanguages: List<String>
        get() = emptyList()

    /**
     * Configure the player's audio track if one is going to be played.
     *
     * @param audioLanguageInfo
     * The object specifying the audio language to be auto selected.
     */
    fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
    }

    /**
     * Configure the player's subtitle if one is going to be played.
     *
     * @param languageCode
     * The language of the subtitle being preferred.
     */
    fun setPreferredSubtitleLanguage(languageCode: String) {
    }
}
