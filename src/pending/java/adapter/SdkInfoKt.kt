/*
 * Creates SdkInfo with a fixed version string.
 */
package adapter

internal fun createSdkInfo() = SdkInfo("4.1.19")
