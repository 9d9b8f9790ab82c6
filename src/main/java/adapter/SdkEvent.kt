/*
 * Events emitted on the SDK flow, each carrying its payload as value.
 */
package adapter

sealed class SdkEvent<T>(val value: T) {
    data class SdkInit(val apiKey: String) : SdkEvent<String>(apiKey)
    data class SdkError(val exception: Throwable) : SdkEvent<Throwable>(exception)
}
