package com.syvivo.ott

import com.ixletor.vstb7.player.audio.browser.service.AudioContentLibraryService
import com.ixletor.vstb7.player.audio.browser.service.AudioContentMediaSessionCallback

/**
 * The app's audio service: the SDK's media library service with its session callback. The manifest declares it, and
 * the SDK's ServiceResolver finds it there.
 */
class MainAudioService : AudioContentLibraryService() {
    override fun createLibrarySessionCallback() = AudioContentMediaSessionCallback()
}
