/*
 * Lazily supplies a fixed message marking that device registration was triggered.
 */
package com.ixletor.vstb7.platform.internal

internal object RegisterDeviceTriggerMessage : () -> String {
    override fun invoke(): String = "trigger register_device"
}
