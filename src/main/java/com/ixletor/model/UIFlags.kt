/*
 * Holds two optional switches for showing the episode selector and the progress bar.
 */
package com.ixletor.model

data class UIFlags(
    val showEpisodeSelector: Boolean?,
    val showProgressBar: Boolean?
)
