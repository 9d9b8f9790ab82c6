/*
 * Its entries spell the same names as the modules' string qualifiers.
 */
package app.di

enum class StoreKey {
    GLOBAL_FLUX_STORE,
    APP_SESSION_MANAGER,
    PLAYER_SESSION_MANAGER,
    PLAYER_AD_SESSION_MANAGER,
    GLOBAL_PREF_MANAGER,
    ADAPTER_PREF_MANAGER,
}
