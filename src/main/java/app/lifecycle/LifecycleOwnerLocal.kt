/*
 * Supplies a composition local for the lifecycle owner, loading the Compose UI one by reflection
 * when present and not deprecated, and otherwise a private one whose default fails.
 */
package app.lifecycle

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

object LifecycleOwnerLocal {

    val lifecycleOwnerLocal: ProvidableCompositionLocal<LifecycleOwner> =
        runCatching {
            // Reuse the Compose UI local when it can be found and is not deprecated.
            val localLifecycleOwner = LifecycleOwner::class.java
                .classLoader
                ?.loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
                ?.getMethod("getLocalLifecycleOwner")
                ?.takeIf { method ->
                    method.annotations.none { it is Deprecated }
                }

            // Any failure in the class load, the method lookup or the cast leaves null, so the
            // fallback local is built instead.
            @Suppress("UNCHECKED_CAST")
            localLifecycleOwner?.invoke(null) as? ProvidableCompositionLocal<LifecycleOwner>
        }
            .getOrNull()
            ?: staticCompositionLocalOf(MissingLifecycleOwnerProvider)

    /**
     * Default for the fallback local: reading it with no provider throws IllegalStateException.
     */
    private object MissingLifecycleOwnerProvider : () -> LifecycleOwner {
        override fun invoke(): LifecycleOwner {
            error("CompositionLocal LocalLifecycleOwner not present")
        }
    }

}
