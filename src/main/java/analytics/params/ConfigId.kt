/*
 * Names a stored config; its value is the repository's map key.
 */
package analytics.params

sealed class ConfigId(val value: String) {

    data object Main: ConfigId("main_config")
}
