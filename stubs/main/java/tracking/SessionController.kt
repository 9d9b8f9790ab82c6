// Stand-in for the Pritenix analytics SDK's session controller (its partial copy registers it in its Koin modules,
// and lacks the class): nothing in the copy resolves it or calls a member, so it holds only its constructor.
package tracking

import adsession.AdSessionUseCase
import analytics.params.ConfigRepository
import analytics.params.FlagsPersistence
import app.net.ApiClient
import playback.events.EventPublisher
import session.NewSessionUseCase

class SessionController(
    api: ApiClient,
    publisher: EventPublisher,
    configRepository: ConfigRepository,
    flags: FlagsPersistence,
    newSession: NewSessionUseCase,
    adSession: AdSessionUseCase,
)
