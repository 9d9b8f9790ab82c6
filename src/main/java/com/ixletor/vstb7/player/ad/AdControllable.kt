/*
 * Ad control hooks; replacing ad tag parameters does nothing unless overridden.
 */
package com.ixletor.vstb7.player.ad

interface AdControllable {

    @Deprecated("Deprecated")
    var streamId: String?

    fun replaceAdTagParameters(adTagParameters: Map<String, String>) {}
}
