/*
 * Implements CaptionSettingsSelector without overriding anything, so the interface's own members
 * apply unchanged.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.text.CaptionSettingsSelector

class DefaultCaptionsSettingsSelector : CaptionSettingsSelector {
    // Using default behavior
}
