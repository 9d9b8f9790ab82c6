package com.ixletor.vstb7.player.ad

/**
 * Ad insertion type
 */
enum class AdInsertionType {
    /** Client-Side Ad Insertion: The client is responsible for the insertion logic and the Ads are not inserted physically into the content stream. */
    CSAI,
    /** Server-Side Ad Insertion: The server inserts the Ads into the content stream. */
    SSAI
}
