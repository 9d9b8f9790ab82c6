package com.ixletor.vstb7.player

/**
 * Specifies a language of an audio track and its associated [AudioTrackRole]s.
 *
 * @property languageCode the code of the language.
 * @property roles A list of roles of the audio track from this language.
 * Examples of roles are main and video description.
 * @see AudioTrackRole
 */
data class AudioLanguageInfo(
    val languageCode: String,
    val roles: List<AudioTrackRole>? = null
)
