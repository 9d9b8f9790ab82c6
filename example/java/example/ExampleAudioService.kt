// The example app's audio service. The SDK's media library service (AudioContentLibraryService) is abstract: an app
// subclasses it with its session callback and declares it in its manifest with the MediaLibraryService action. The
// example host declares and binds it through rnhost.BoundServices, as the system does for an installed app.
package example

import com.ixletor.vstb7.player.audio.browser.service.AudioContentLibraryService
import com.ixletor.vstb7.player.audio.browser.service.AudioContentMediaSessionCallback

class ExampleAudioService : AudioContentLibraryService() {
    override fun createLibrarySessionCallback() = AudioContentMediaSessionCallback()
}
