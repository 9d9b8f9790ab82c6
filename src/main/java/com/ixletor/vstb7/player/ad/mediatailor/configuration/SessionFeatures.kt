package com.ixletor.vstb7.player.ad.mediatailor.configuration

/**
 * Map keys used in toMap(). The values are "on" or a reporting-mode string.
 */
private const val FEATURE_OVERLAY_AVAILS = "overlayAvails"

private const val FEATURE_AVAIL_SUPPRESSION = "availSuppression"

private const val FEATURE_AD_SIGNALING = "adSignaling"

private const val FEATURE_REPORTING_MODE = "reportingMode"

/**
 * Determines which features to enable for this session.
 */
class SessionFeatures private constructor(builder: Builder) {

    /**
     * Builder values are captured at construction; the builder stays reusable.
     */
    private val overlayAvails: String? = builder.overlayAvails

    private val availSuppression: String? = builder.availSuppression

    private val adSignaling: String? = builder.adSignaling

    private val reportingMode: String? = builder.reportingMode

    /**
     * Contains only features that were set. It is empty if none were, and a value is never null.
     */
    internal fun toMap(): Map<String, String> {
        val params = mutableMapOf<String, String>()
        overlayAvails?.let { params[FEATURE_OVERLAY_AVAILS] = it }
        availSuppression?.let { params[FEATURE_AVAIL_SUPPRESSION] = it }
        adSignaling?.let { params[FEATURE_AD_SIGNALING] = it }
        reportingMode?.let { params[FEATURE_REPORTING_MODE] = it }
        return params
    }

    /**
     * Builder for [SessionFeatures]
     */
    class Builder {
        internal var overlayAvails: String? = null
            private set

        internal var availSuppression: String? = null
            private set

        internal var adSignaling: String? = null
            private set

        internal var reportingMode: String? = null
            private set

        /**
         * MediaTailor optimization feature.
         *
         * `true` - sets the feature to "on"
         * `false` - leaves the feature unset
         */
        fun overlayAvails(value: Boolean): Builder {
            // false stores null rather than "off", so calling false after true drops the key
            // instead of sending "off".
            this.overlayAvails = if (value) {
                "on"
            } else {
                null
            }
            return this
        }

        /**
         * MediaTailor optimization feature.
         *
         * `true` - sets the feature to "on"
         * `false` - leaves the feature unset
         */
        fun availSuppression(value: Boolean): Builder {
            this.availSuppression = if (value) {
                "on"
            } else {
                null
            }
            return this
        }

        /**
         * Controls whether ad markers are included in the HLS master manifest.
         *
         * `true` - sets the feature to "on"
         * `false` - leaves the feature unset
         */
        fun adSignaling(value: Boolean): Builder {
            this.adSignaling = if (value) {
                "on"
            } else {
                null
            }
            return this
        }

        /**
         * MediaTailor optimization feature.
         */
        fun reportingMode(value: SessionReportingMode): Builder {
            // There is no way to reset this to unset once it is called; a later call only replaces
            // the mode string.
            this.reportingMode = value.modeString
            return this
        }

        /**
         * Create a new [SessionFeatures] using this builder.
         */
        fun build(): SessionFeatures {
            return SessionFeatures(this)
        }
    }
}
