/*
 * Calls QPNxgAPSService.getAmazonPublisherServicesBids through HostCalls with an endpoint path on
 * the backend and a bid request. It checks the resolved slot map for two video impressions and the
 * rejections for a failing endpoint and an empty request.
 */
package com.ixletor

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** getAmazonPublisherServicesBids through the module as the host calls it, against the loopback backend's bid endpoint. */
@RunWith(RobolectricTestRunner::class)
class QPNxgAPSServiceModuleTest {
    /**
     * There are two video impressions, pre at 640x360 and mid at 1280x720. The expected amznslots
     * joins each slotID with width x height in order: pre_640x360,mid_1280x720.
     */
    private val request = """{"id":"r-1","application":{"id":"a","name":"App","domain":"example.com","bundle":"com.example",""" +
        """"storeURL":"https://store.example.com/a","inventoryPartnerDomain":"example.com","content":{"id":"c","rating":"G",""" +
        """"genre":"drama","channel":"one","language":"en"}},"device":{"userAgent":"Test/1","privacyRule":"DO_NOT_TRACK",""" +
        """"advertisingID":"ifa-1","language":"en","width":1280,"height":720},"videoImpressions":[""" +
        """{"id":"1","width":640,"height":360,"slotID":"pre"},{"id":"2","width":1280,"height":720,"slotID":"mid"}],"privacyToken":"1YNN"}"""

    private fun bids(endpoint: String, request: String) = HostCalls.run(
        """{"module":"QPNxgAPSService","method":"getAmazonPublisherServicesBids","args":["${'$'}{backend}$endpoint",$request]}"""
    )

    @Test
    fun twoSlotsGetOneBidEach() {
        val lines = bids("/aps/bids", request)
        assertTrue(lines.toString(), lines.contains(
            "resolve QPNxgAPSService.getAmazonPublisherServicesBids {\"amznbrmId\":\"1\",\"amznregion\":\"na\",\"amznslots\":\"pre_640x360,mid_1280x720\"}"))
    }

    @Test
    fun aFailingEndpointRejects() {
        // Exactly one reject line is expected, carrying code -1.
        val reject = bids("/aps/unknown", request).single { it.startsWith("reject ") }
        assertTrue(reject, reject.contains("\"code\":\"-1\""))
    }

    @Test
    fun anEmptyRequestRejectsBeforeAnyCall() {
        // The empty object is rejected with Invalid request format, as a JSON message field.
        val reject = bids("/aps/bids", "{}").single { it.startsWith("reject ") }
        assertTrue(reject, reject.contains("\"message\":\"Invalid request format\""))
    }
}
