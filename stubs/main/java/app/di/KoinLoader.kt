// Stand-in for the Pritenix analytics SDK's own Koin context (its partial copy names app.di.KoinLoader, inject and
// di.sdkKoin, and lacks them): the SDK's modules load into a Koin application of their own, apart from any that the
// host app starts, and inject resolves from it as Koin's KoinComponent.inject does from the global one (TrackerImpl
// spells the same out with sdkKoin). Unloaded (Pritenix.clearContexts), it resolves nothing more.
package app.di

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.dsl.koinApplication
import org.koin.mp.KoinPlatformTools

object KoinLoader {
    private var application: KoinApplication? = null

    @Synchronized
    fun load(vararg modules: Module) {
        application = koinApplication { modules(modules.toList()) }
    }

    @Synchronized
    fun unload() {
        application?.close()
        application = null
    }

    @Synchronized
    internal fun koin(): Koin = checkNotNull(application) { "The SDK's modules are not loaded" }.koin
}

fun sdkKoin(): Koin = KoinLoader.koin()

inline fun <reified T : Any> inject(qualifier: Qualifier? = null): Lazy<T> =
    lazy(KoinPlatformTools.defaultLazyMode()) { sdkKoin().get<T>(qualifier) }
