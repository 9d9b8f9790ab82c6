package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.text.CaptionSettingsSelector

/**
 * Uses the default implementations of [CaptionSettingsSelector].
 */
internal class DefaultCaptionSettingsSelector : CaptionSettingsSelector
