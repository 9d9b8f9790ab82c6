/*
 * Defines platform error codes as offsets above one shared base, so no two codes collide.
 */
package com.ixletor.vstb7.platform

public object PlatformErrorCodes {
    /**
     * 0x100 is 256, so the six codes below run from 257 to 262.
     */
    private const val PLATFORM_ERROR_BASE = 0x100

    public const val PLATFORM_SERVICE_ACCESS_TOKEN_FAILURE: Int = PLATFORM_ERROR_BASE + 1
    public const val PLATFORM_SERVICE_INVALID_ACCESS_TOKEN: Int = PLATFORM_ERROR_BASE + 2
    public const val PLATFORM_SERVICE_USER_ACCESS_TOKEN_FAILURE: Int = PLATFORM_ERROR_BASE + 3
    public const val PLATFORM_SERVICE_CALL_INTERRUPTED: Int = PLATFORM_ERROR_BASE + 4
    public const val PLATFORM_SERVICE_MALFORMED_RESPONSE: Int = PLATFORM_ERROR_BASE + 5
    public const val PLATFORM_SERVICE_ERROR: Int = PLATFORM_ERROR_BASE + 6

}
