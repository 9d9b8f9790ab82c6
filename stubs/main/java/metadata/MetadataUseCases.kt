// Stand-ins for the Pritenix analytics SDK's metadata use cases (its partial copy registers them in its Koin modules,
// and lacks the classes): nothing in the copy resolves them or calls a member, so they hold only their constructors.
package metadata

import analytics.params.MetadataStore

class UpdateMetadataUseCase(metadataStore: MetadataStore)

class RemoveMetadataUseCase(metadataStore: MetadataStore)

class ReadMetadataUseCase(metadataStore: MetadataStore)
