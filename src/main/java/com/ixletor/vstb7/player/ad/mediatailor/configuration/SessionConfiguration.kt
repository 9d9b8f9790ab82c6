package com.ixletor.vstb7.player.ad.mediatailor.configuration

import com.ixletor.vstb7.player.ad.mediatailor.internal.SessionConfigurationRequestCreator

/**
 * Determines how to perform ad insertion in this session by sending optional parameters for your ads (ADS), personalization, origin and features in request body.
 */
class SessionConfiguration(builder: Builder) : SessionConfigurationRequestCreator {

    /**
     * Every value is read once from the builder in init, so builder calls made after build() do
     * not change an existing instance.
     */
    override val adsParams: Map<String, String>?

    override val playerParams: Map<String, String>?

    override val originParams: Map<String, Any>?

    override val manifestParams: Map<String, String>?

    override val overlayAvails: OverlayAvailsMode?

    override val availSuppression: AvailSuppression?

    override val adSignaling: Boolean

    override val reportingMode: SessionReportingMode?

    init {
        // The maps are kept as the same references passed to the builder, not copies.
        adsParams = builder.adsParams
        playerParams = builder.playerParams
        originParams = builder.originParams
        manifestParams = builder.manifestParams
        overlayAvails = builder.overlayAvails
        availSuppression = builder.availSuppression
        adSignaling = builder.adSignaling
        reportingMode = builder.reportingMode
    }

    /**
     * Builder for [SessionConfiguration]
     */
    class Builder {

        /**
         * Setters are private, so state changes only through the fluent methods. Calling one again
         * replaces the earlier map rather than merging with it.
         */
        internal var adsParams: Map<String, String>? = null
            private set

        internal var playerParams: Map<String, String>? = null
            private set

        internal var originParams: Map<String, Any>? = null
            private set

        internal var manifestParams: Map<String, String>? = null
            private set

        internal var overlayAvails: OverlayAvailsMode? = null
            private set

        internal var availSuppression: AvailSuppression? = null
            private set

        /**
         * Non-nullable, so this is always false or true and never absent.
         */
        internal var adSignaling: Boolean = false
            private set

        /**
         * Unlike the other fields, this starts as SERVER, not null. It becomes null only through
         * an explicit reportingMode(null).
         */
        internal var reportingMode: SessionReportingMode? = SessionReportingMode.SERVER
            private set

        /**
         * Replaces any map set earlier; an empty map is stored as given, not treated as unset.
         */
        fun manifestParams(params: Map<String, String>): Builder {
            this.manifestParams = params
            return this
        }

        /**
         * Optional parameters for your ads (ADS) needed to obtain ads.
         *
         * KeyValue pairs of ADS parameters
         */
        fun adsParams(params: Map<String, String>): Builder {
            this.adsParams = params
            return this
        }

        /**
         * Optional player parameters.
         *
         * KeyValue pairs of player parameters
         */
        fun playerParams(params: Map<String, String>): Builder {
            this.playerParams = params
            return this
        }

        /**
         * Optional origin parameters.
         *
         * KeyValue pairs of origin parameters
         */
        fun originParams(params: Map<String, Any>): Builder {
            this.originParams = params
            return this
        }

        /**
         * MediaTailor optimization feature.
         */
        fun overlayAvails(value: OverlayAvailsMode): Builder {
            this.overlayAvails = value
            return this
        }

        /**
         * MediaTailor optimization feature
         */
        fun availSuppression(value: AvailSuppression): Builder {
            this.availSuppression = value
            return this
        }

        /**
         * Controls whether ad markers are included in the HLS master manifest.
         *
         * `false` – Don't include ad markers in the master manifest. This is the default.
         * `true` – Include ad markers in the master manifest.
         */
        fun adSignaling(params: Boolean): Builder {
            this.adSignaling = params
            return this
        }

        /**
         * MediaTailor optimization feature. Defaults to [SessionReportingMode.SERVER].
         */
        fun reportingMode(value: SessionReportingMode?): Builder {
            // Accepts null, which clears the SERVER default.
            this.reportingMode = value
            return this
        }

        /**
         * Create a new [SessionConfiguration] using this builder.
         */
        fun build(): SessionConfiguration {
            // Can be called more than once. Each result reflects the builder's values at that
            // moment.
            return SessionConfiguration(this)
        }
    }

}
