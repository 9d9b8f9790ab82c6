// Stand-in for the Pritenix analytics SDK's ad-session use case (its partial copy registers it in its Koin modules,
// and lacks the class): nothing in the copy resolves it or calls a member, so it holds only its constructor.
package adsession

import analytics.params.FlagsPersistence
import app.net.ApiClient

class AdSessionUseCase(api: ApiClient, flags: FlagsPersistence)
