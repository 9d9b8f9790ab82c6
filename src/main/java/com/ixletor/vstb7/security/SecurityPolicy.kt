/*
 * Defines the integer codes that select the optional checks run by checkSecurityPolicies, one code
 * per RootBeer detection. The three base checks always run and have no code here.
 */
package com.ixletor.vstb7.security

interface SecurityPolicy {
    /**
     * The annotation defining the types of security check policies
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.TYPE)
    annotation class SecurityCheck

    companion object {
        /**
         * Security check for detecting rooted device
         */
        const val CHECK_FOR_ROOT_APPS = 1
        const val CHECK_FOR_DANGEROUS_APPS = 2
        const val CHECK_FOR_ROOT_CLOCK_APPS = 3
        const val CHECK_FOR_WRITABLE_PATHS = 4
        const val CHECK_FOR_MAGISK_BINARY = 5
        const val CHECK_FOR_DANGEROUS_PROPS = 6
        const val CHECK_FOR_ROOT_NATIVE = 7
        /**
         * Passing this list runs all seven optional checks in addition to the base checks.
         */
        val CHECK_FOR_ALL_ADDITIONAL_SECURITY_CHECKS = listOf(
            CHECK_FOR_ROOT_APPS,
            CHECK_FOR_DANGEROUS_APPS,
            CHECK_FOR_ROOT_CLOCK_APPS,
            CHECK_FOR_WRITABLE_PATHS,
            CHECK_FOR_MAGISK_BINARY,
            CHECK_FOR_DANGEROUS_PROPS,
            CHECK_FOR_ROOT_NATIVE,
        )
    }
}
