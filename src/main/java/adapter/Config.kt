/*
 * Builder gathers a configuration id, log level and API URL, and build hands them to the private
 * constructor, which checks them and stores them in read-only fields. The id given to Builder is
 * stored as apiSecret. Construction throws IllegalArgumentException when the id or the URL is
 * empty.
 */
package adapter

import logging.LogLevel

class Config {
    private val apiUrl: String
    private val apiSecret: String
    private val logLevel: LogLevel
    private val enabled: Boolean

    /**
     * Setters return the same Builder so calls can chain; enabled stays true because no Builder
     * method changes it.
     */
    class Builder(private val configurationId: String) {

        private var enabled: Boolean = true
        /**
         * Logging stays OFF unless setLogLevel is called.
         */
        private var logLevel: LogLevel = LogLevel.OFF
        /**
         * The URL that the configuration is fetched from, unless setApiUrl gives another.
         */
        private var apiUrl: String = "https://collector.example"

        fun isEnabled(): Boolean {
            return enabled
        }

        fun setLogLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        fun getLogLevel(): LogLevel {
            return logLevel
        }

        fun getApiUrl(): String {
            return apiUrl
        }

        fun setApiUrl(apiUrl: String): Builder {
            this.apiUrl = apiUrl
            return this
        }

        fun getConfigurationId(): String {
            return configurationId
        }

        fun build(): Config {
            return Config(this)
        }
    }

    private constructor(
        apiSecret: String,
        enabled: Boolean,
        logLevel: LogLevel,
        apiUrl: String
    ) {
        this.enabled = enabled
        this.logLevel = logLevel

        // Example: Builder("").build() arrives here with an empty secret and throws before the URL
        // is checked.
        if (apiSecret.isEmpty()) {
            throw java.lang.IllegalArgumentException("Api secret cannot be empty")
        } else {
            this.apiSecret = apiSecret
        }

        if (apiUrl.isEmpty()) {
            throw java.lang.IllegalArgumentException("Api url cannot be empty")
        } else {
            this.apiUrl = apiUrl
        }
    }

    /**
     * Arguments go by position: configurationId fills apiSecret, followed by enabled, logLevel and
     * apiUrl.
     */
    private constructor(builder: Builder) : this(
        builder.getConfigurationId(),
        builder.isEnabled(),
        builder.getLogLevel(),
        builder.getApiUrl()
    )

    fun getApiUrl(): String {
        return apiUrl
    }

    fun getApiSecret(): String {
        return apiSecret
    }

    fun getLogLevel(): LogLevel {
        return logLevel
    }

    companion object
}
