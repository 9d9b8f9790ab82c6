/*
 * Callbacks through which a listener hears of cast manager initialization, device availability and
 * registration, playback authorisation, and session start, resume, suspend and end. Every failure
 * arrives as an Error, which is nullable only for onSessionEnded.
 */
package com.ixletor.vstb7.cast

import com.ixletor.vstb7.error.Error

public interface CastManagerStateListener {
    public fun onCastManagerInitializationSuccess()
    public fun onCastManagerInitializationFailure(error: Error)
    public fun onCastDeviceAvailable()
    public fun onDeviceRegistered()
    public fun onDeviceRegistrationError(error: Error)
    public fun onPlaybackAuthorised()
    public fun onPlaybackAuthorisationError(error: Error)
    public fun onSessionStarted(castDeviceID: String)
    public fun onSessionResumed(castDeviceID: String)
    public fun onSessionSuspended()
    public fun onSessionEnded(error: Error?)
    public fun onSessionStartError(error: Error)
    public fun onCustomError(error: Error)
}
