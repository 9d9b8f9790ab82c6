package com.ixletor.vstb7.player.ad.om.util

import com.ixletor.vstb7.player.ad.om.AdVerification

internal const val JS_RESOURCE_NAME = "JavaScriptResource"

internal const val JS_RESOURCE_ATTR_KEY_API_FRAMEWORK = "apiFramework"

internal const val JS_RESOURCE_ATTR_VAL_OMID = "omid"


/**
 * Find the Verification Javascript resource url from [AdVerification].
 *
 * A javascript URL is the one that satisfies all the below conditions:-
 *      - a Verification resource named [JS_RESOURCE_NAME]
 *      - has an attribute with key [JS_RESOURCE_ATTR_KEY_API_FRAMEWORK] and has the value of [JS_RESOURCE_ATTR_VAL_OMID]
 *
 * @param[adVerification] An [AdVerification] which possibly contains the javascript resource
 * @return An url to the JavaScript resource.
 *         Otherwise, a null is returned.
 */
internal fun findJavaScriptResourceURL(adVerification: AdVerification): String? {
    // Resources are checked in list order, and the first match wins; any later matching resources
    // are ignored.
    for (resource in adVerification.verificationResources) {
        if (JS_RESOURCE_NAME != resource.name) {
            continue
        }
        val attributes = resource.attributes
        // A resource with no apiFramework attribute, or one whose value is not exactly "omid", is
        // skipped.
        if (attributes.containsKey(JS_RESOURCE_ATTR_KEY_API_FRAMEWORK)
            && JS_RESOURCE_ATTR_VAL_OMID == attributes[JS_RESOURCE_ATTR_KEY_API_FRAMEWORK]
        ) {
            return resource.value
        }
    }
    // Also reached when the verification has no resources at all.
    return null
}
