/*
 * Runs root and jailbreak checks for the device and reports the outcome as a Result.
 * checkSecurityPolicies always runs three base checks: an su binary on disk, an su command that
 * can be launched, and a build tagged with test keys. It then runs each optional check whose
 * SecurityPolicy code appears in the given list. Every hit adds a message to a shared set, and any
 * hit turns the whole result into a Failure.
 */
package com.ixletor.vstb7.security

import android.content.Context
import android.os.Build
import com.ixletor.vstb7.async.Result
import com.scottyab.rootbeer.RootBeer
import java.io.IOException

private const val BINARY_SU = "su"
private const val TEST_KEYS = "test-keys"
private const val COMMA = ","

internal fun canExecuteSuCommand(): Boolean {
    return try {
        // Launching succeeds only if an su binary can be started; an IOException means it could
        // not be run. The process is destroyed at once without reading any output.
        val process = Runtime.getRuntime().exec(BINARY_SU)
        process.destroy()
        true
    } catch (e: IOException) {
        false
    }
}

/**
 * The method to perform security checks for detecting potential threat from Jailbreak device.
 * @param appContext The application context
 * @param checks is the collection of security checks defined in [SecurityPolicy],
 * @return [Result.Failure] if the condition of threat from a jailbreak device is detected with
 * the messages indicating what checks failed. [Result.Success] is returned if no threat is detected
 *
 */
internal fun checkSecurityPolicies(appContext: Context, checks: List<Int>): Result<Unit, String> {
    val rootBeer = RootBeer(appContext)
    // A set makes a code listed twice report its message once. Its insertion order keeps messages
    // in the order the checks ran.
    val securityPolicyFailures = mutableSetOf<String>()
    if (rootBeer.checkForBinary(BINARY_SU)) {
        securityPolicyFailures.add("Su binary detected")
    }
    if (canExecuteSuCommand()) {
        securityPolicyFailures.add("Su command executable")
    }
    if (isTestKeyBuild()) {
        securityPolicyFailures.add("Signed with Test-Keys")
    }
    // Codes that match no branch are skipped silently. An empty list runs only the three base
    // checks.
    for (securityCheck in checks) {
        when (securityCheck) {
            SecurityPolicy.CHECK_FOR_MAGISK_BINARY -> {
                if (rootBeer.checkForMagiskBinary()) {
                    securityPolicyFailures.add("Magisk binary detected")
                }
            }
            SecurityPolicy.CHECK_FOR_WRITABLE_PATHS -> {
                if (rootBeer.checkForRWPaths()) {
                    securityPolicyFailures.add("Writable paths detected")
                }
            }
            SecurityPolicy.CHECK_FOR_DANGEROUS_PROPS -> {
                if (rootBeer.checkForDangerousProps()) {
                    securityPolicyFailures.add("Dangerous properties detected")
                }
            }
            SecurityPolicy.CHECK_FOR_DANGEROUS_APPS -> {
                if (rootBeer.detectPotentiallyDangerousApps()) {
                    securityPolicyFailures.add("Dangerous apps detected")
                }
            }
            SecurityPolicy.CHECK_FOR_ROOT_APPS -> {
                if (rootBeer.detectRootManagementApps()) {
                    securityPolicyFailures.add("Root management apps detected")
                }
            }
            SecurityPolicy.CHECK_FOR_ROOT_CLOCK_APPS -> {
                if (rootBeer.detectRootCloakingApps()) {
                    securityPolicyFailures.add("Root clock apps detected")
                }
            }
            SecurityPolicy.CHECK_FOR_ROOT_NATIVE -> {
                if (rootBeer.checkForRootNative()) {
                    securityPolicyFailures.add("Root access detected at native layer")
                }
            }
        }
    }
    if (securityPolicyFailures.isNotEmpty()) {
        // Messages are joined with a bare comma and no space, so a su binary plus test keys gives
        // "Su binary detected,Signed with Test-Keys".
        return Result.Failure("${securityPolicyFailures.joinToString(COMMA)}")
    }
    return Result.Success(Unit)
}

fun isTestKeyBuild(): Boolean {
    // A null Build.TAGS yields false rather than flagging the build.
    return Build.TAGS?.contains(TEST_KEYS)?.let { it } ?: false
}
