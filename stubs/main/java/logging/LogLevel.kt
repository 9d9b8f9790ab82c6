// Stand-in for the Pritenix analytics SDK's log level (the SDK is not served here and its partial copy lacks the
// class): the levels that adapter.Config and vstb7's PritenixAnalyticsConnector name; Logger2 writes nothing at OFF.
package logging

enum class LogLevel {
    OFF,
    VERBOSE
}
