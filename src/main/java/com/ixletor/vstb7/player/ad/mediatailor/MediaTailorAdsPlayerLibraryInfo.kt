package com.ixletor.vstb7.player.ad.mediatailor

import androidx.annotation.Keep

/** Class object containing library information for MediaTailorPlayer which can be used to identify SDK in HTTP requests. */
@Keep
object MediaTailorAdsPlayerLibraryInfo {
    /**
     * The library major version. This value can change at any time and
     * development branches are**not** guaranteed to change sequentially.
     *
     *
     * It is however guaranteed to always be changing to a higher value in the time span between
     * development branches created from release branches. For example, a development branch created
     * at _7.1.2_ and a development branch created from it at _8.0.3_ will have different [MAJOR_VERSION]
     * values. If a development branch is created at _7.1.2_ and a second one created from that
     * same development branch is _7.1.5_, both branches will have the same [MAJOR_VERSION]
     * value.
     */
    const val MAJOR_VERSION: Int = 7
    
    /**
     * The library minor version. This value can change at any time and development branches are
     * **not** guaranteed to change sequentially.
     *
     * It is however guaranteed to always be changing to a higher value in the time span between
     * development branches created from release branches. For example, a development branch created
     * at _7.1.2_ and a development branch created from it at _7.3.3_ will have different [MINOR_VERSION]
     * values. If a development branch is created at _7.1.2_ and a second one created from that
     * same development branch is _7.1.5_, both branches will have the same [MINOR_VERSION]
     * value.
     */
    const val MINOR_VERSION: Int = 1
    
    /**
     * The library patch version. This value can change at any time and development branches are
     * **not** guaranteed to change sequentially.
     *
     * It is however guaranteed to always be changing to a higher value in the time span between
     * development branches created from release branches. For example, a development branch created
     * at _7.1.2_ and a development branch created from it at _7.2.0_ will have different [PATCH_VERSION]
     * values. If a development branch is created at _7.1.2_ and a second one created from that
     * same development branch is _7.1.5_, both branches will have the same [PATCH_VERSION]
     * value.
     */
    const val PATCH_VERSION: Int = 57

    /**
     * The current library version as an integer, for example 4001002. This value is guaranteed to
     * increase monotonically over time (however the SDK does not do any version checks, hence the
     * value must not be used for applications to compare versions).
     */
    const val VERSION_INT: Int =
        MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION
    
    /**
     * The current library version as an user read-able string, for example 4.1.2. This value is
     * guaranteed to increase monotonically over time (however the SDK does not do any version
     * checks, hence the value must not be used for applications to compare versions).
     */
    const val VERSION: String = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    
    /**
     * The current library version, as a slashy-and-dot separated string suitable for use in HTTP
     * `User-Agent` header. The format is `MediaTailorAdsPlayer/4.1.2`,
     * where `4.1.2` is the [VERSION]. This value is guaranteed to increase monotonically
     * over time (however the SDK does not do any version checks, hence the value the app can alter
     * its behavior depending on the [VERSION_INT]).
     */
    const val VERSION_SLASHY: String = "MediaTailorAdsPlayer/$VERSION"
}
