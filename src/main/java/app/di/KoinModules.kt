/*
 * Wires the app's object graph for Koin in two modules, and both must be loaded together because
 * definitions in one resolve types declared in the other. The singleton module holds shared state
 * such as the config repository, flag persistence, metadata store, API client and event publisher,
 * each built once on first request. The factory module builds use cases and controllers anew on
 * every request while pulling those shared singletons in through get.
 */
package app.di

import adsession.AdSessionUseCase
import analytics.params.ConfigRepository
import analytics.params.ConfigRepositoryImpl
import analytics.params.FieldStore
import analytics.params.FlagsPersistence
import analytics.params.FlagsPersistenceImp
import analytics.params.MetadataStore
import analytics.params.ParamHolder
import app.errors.CoroutineErrorSource
import app.data.CacheCleaner
import app.data.ConfigFetcher
import app.data.DataCollector
import app.errors.DefaultCoroutineErrorSource
import app.net.ApiClient
import app.pritenix.config.GetConfigUseCase
import geo.GeoUseCase
import metadata.ReadMetadataUseCase
import metadata.RemoveMetadataUseCase
import metadata.UpdateMetadataUseCase
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.named
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import playback.events.EventPublisher
import playback.events.SessionHolder
import playback.support.SafeList
import remote.DataStorePort
import remote.DataStorePortImpl
import session.NewSessionUseCase
import time.ServerTimeSyncUseCase
import tracking.SessionController

/**
 * Koin builds these lazily on first get, so a definition may depend on one declared below it, as
 * EventPublisher does on CoroutineErrorSource.
 */
val singletonModule: Module = module {
    single<ConfigRepository> { ConfigRepositoryImpl() }

    single<FlagsPersistence> { FlagsPersistenceImp() }

    // The string qualifier is needed because ParamHolder and SessionHolder are also registered as
    // factories under other names; an unqualified get of these types would not match.
    singleOf(::FieldStore) { named("GLOBAL_FLUX_STORE") }

    singleOf(::ParamHolder) { named("GLOBAL_PREF_MANAGER") }

    singleOf(::SessionHolder) { named("APP_SESSION_MANAGER") }

    single { MetadataStore() }

    // Built once, so it keeps for the app's lifetime the DataStorePort factory instance obtained
    // here, plus its own new empty SafeLists and map.
    single {
        EventPublisher(
            get<FlagsPersistence>(),
            get<DataStorePort>(),
            get<MetadataStore>(),
            get<FieldStore>(named("GLOBAL_FLUX_STORE")),
            get<ConfigRepository>(),
            get<SessionHolder>(named("APP_SESSION_MANAGER")),
            SafeList(),
            SafeList(),
            hashMapOf<String, Any>(),
            get<CoroutineErrorSource>()
        )
    }

    single<CoroutineErrorSource> { DefaultCoroutineErrorSource() }

    single { ApiClient() }
}

val factoryModule: Module = module {
    // A factory, so every consumer except the singleton EventPublisher gets its own
    // DataStorePortImpl, all sharing the single ApiClient.
    factory<DataStorePort> { DataStorePortImpl(get<ApiClient>()) }

    factory {
        NewSessionUseCase(
            get<ApiClient>(),
            get<MetadataStore>(),
            get<FlagsPersistence>()
        )
    }

    factory {
        AdSessionUseCase(
            get<ApiClient>(),
            get<FlagsPersistence>()
        )
    }

    // Each SessionController gets new NewSessionUseCase and AdSessionUseCase instances but the
    // shared EventPublisher, repository and flags.
    factory {
        SessionController(
            get<ApiClient>(),
            get<EventPublisher>(),
            get<ConfigRepository>(),
            get<FlagsPersistence>(),
            get<NewSessionUseCase>(),
            get<AdSessionUseCase>()
        )
    }

    // Unlike the GLOBAL_PREF_MANAGER singleton, each request under this name yields a new
    // ParamHolder.
    factoryOf(::ParamHolder) { named("ADAPTER_PREF_MANAGER") }

    factory { UpdateMetadataUseCase(get<MetadataStore>()) }

    factory { RemoveMetadataUseCase(get<MetadataStore>()) }

    factory { ReadMetadataUseCase(get<MetadataStore>()) }

    // The steps of Pritenix.init, each injected there.
    factory { ConfigFetcher() }

    factory { CacheCleaner() }

    factory { DataCollector(get<MetadataStore>()) }

    factory { GeoUseCase() }

    factory { ServerTimeSyncUseCase() }

    factory {
        GetConfigUseCase(
            get<ApiClient>(),
            get<EventPublisher>(),
            get<ConfigRepository>(),
            get<FlagsPersistence>(),
            get<GeoUseCase>(),
            get<ServerTimeSyncUseCase>()
        )
    }

    // Both player qualifiers yield a new SessionHolder per request, never the APP_SESSION_MANAGER
    // singleton.
    factoryOf(::SessionHolder) { named("PLAYER_SESSION_MANAGER") }

    factoryOf(::SessionHolder) { named("PLAYER_AD_SESSION_MANAGER") }
}
