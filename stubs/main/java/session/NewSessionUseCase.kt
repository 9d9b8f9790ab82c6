// Stand-in for the Pritenix analytics SDK's new-session use case (its partial copy registers it in its Koin modules,
// and lacks the class): nothing in the copy resolves it or calls a member, so it holds only its constructor.
package session

import analytics.params.FlagsPersistence
import analytics.params.MetadataStore
import app.net.ApiClient

class NewSessionUseCase(api: ApiClient, metadataStore: MetadataStore, flags: FlagsPersistence)
