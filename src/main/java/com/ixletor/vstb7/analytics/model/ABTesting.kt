/*
 * Wraps an experiment ID and variant ID as reporting data, copying both into a map under fixed
 * keys once, at construction.
 */
package com.ixletor.vstb7.analytics.model

/**
 * A/B testing information, compatible with [ReportingData].
 */
data class ABTesting(
        /**
         * Experiment ID.
         */
        val experimentID: String,
        /**
         * Variant ID.
         */
        val variantID: String
) : ReportingData {

    companion object ABTestingDataKey {

        /**
         * The keys are internal, so only this module can look the entries up by name.
         */
        internal const val AB_TESTING_EXPERIMENT_ID = "experiment_id"
        internal const val AB_TESTING_VARIANT_ID = "variant_id"
    }

    override val data: MutableMap<String, Any>

    init {
        data = mutableMapOf()
        data[AB_TESTING_EXPERIMENT_ID] = experimentID
        data[AB_TESTING_VARIANT_ID] = variantID
    }

}
