package com.ixletor.vstb7.util

import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

@Throws(XmlPullParserException::class)
fun isEndTag(xpp: XmlPullParser): Boolean {
    return xpp.eventType == XmlPullParser.END_TAG
}

@Throws(XmlPullParserException::class)
fun isStartTag(xpp: XmlPullParser): Boolean {
    return xpp.eventType == XmlPullParser.START_TAG
}

/**
 * Compares the name as the parser reports it, which keeps any "ns:" prefix when namespace
 * processing is off. The IgnorePrefix variants compare local names instead.
 */
@Throws(XmlPullParserException::class)
fun isEndTag(xpp: XmlPullParser, name: String): Boolean {
    return isEndTag(xpp) && xpp.name == name
}

@Throws(XmlPullParserException::class)
fun isEndTagIgnorePrefix(xpp: XmlPullParser, name: String): Boolean {
    return isEndTag(xpp) && stripPrefix(xpp.name) == name
}

@Throws(XmlPullParserException::class)
fun isStartTag(xpp: XmlPullParser, name: String): Boolean {
    return isStartTag(xpp) && xpp.name == name
}

@Throws(XmlPullParserException::class)
fun isStartTagIgnorePrefix(xpp: XmlPullParser, name: String): Boolean {
    return isStartTag(xpp) && stripPrefix(xpp.name) == name
}

fun getAttributeValue(xpp: XmlPullParser, attributeName: String): String? {
    for (i in 0 until xpp.attributeCount) {
        if (xpp.getAttributeName(i) == attributeName) {
            return xpp.getAttributeValue(i)
        }
    }

    return null
}

/**
 * The first attribute whose local name matches wins, so "xlink:href" matches "href".
 */
fun getAttributeValueIgnorePrefix(xpp: XmlPullParser, attributeName: String): String? {
    for (i in 0 until xpp.attributeCount) {
        if (stripPrefix(xpp.getAttributeName(i)) == attributeName) {
            return xpp.getAttributeValue(i)
        }
    }

    return null
}

/**
 * Missing or unparsable values give 0.0, so they can't be told apart from an explicit zero.
 */
fun getDoubleAttributeValue(xpp: XmlPullParser, attributeName: String): Double {
    val attributeValue = getAttributeValue(xpp, attributeName)

    var parsedValue = 0.0
    if (attributeValue != null) {
        try {
            parsedValue = attributeValue.toDouble()
        } catch (ignore: NumberFormatException) {
        }
    }

    return parsedValue
}

fun getFloatAttributeValue(xpp: XmlPullParser, attributeName: String): Float {
    val attributeValue = getAttributeValue(xpp, attributeName)

    var parsedValue = 0.0f
    if (attributeValue != null) {
        try {
            parsedValue = attributeValue.toFloat()
        } catch (ignore: NumberFormatException) {
        }
    }

    return parsedValue
}

/**
 * Out-of-range text, or fractional text such as "1.5", also yields 0.
 */
fun getIntAttributeValue(xpp: XmlPullParser, attributeName: String): Int {
    val attributeValue = getAttributeValue(xpp, attributeName)

    var parsedValue = 0
    if (attributeValue != null) {
        try {
            parsedValue = attributeValue.toInt()
        } catch (ignore: NumberFormatException) {
        }
    }

    return parsedValue
}

fun getLongAttributeValue(xpp: XmlPullParser, attributeName: String): Long {
    val attributeValue = getAttributeValue(xpp, attributeName)

    var parsedValue = 0L
    if (attributeValue != null) {
        try {
            parsedValue = attributeValue.toLong()
        } catch (ignore: NumberFormatException) {
        }
    }

    return parsedValue
}

@Throws(IOException::class, XmlPullParserException::class)
fun getText(xpp: XmlPullParser): String? {
    var text: String? = null

    if (xpp.next() == XmlPullParser.TEXT) {
        text = xpp.text
        xpp.nextTag()
    }
    return text?.trim { it <= ' ' }
}

@Throws(IOException::class, XmlPullParserException::class)
fun maybeSkipTag(xpp: XmlPullParser) {
    if (!isStartTag(xpp)) {
        return
    }
    var depth = 1
    while (depth != 0) {
        xpp.next()
        when {
            isStartTag(xpp) -> depth++
            isEndTag(xpp) -> depth--
        }
    }
}

/**
 * Keeps the text after the last colon: "a:b" gives "b". Names without a colon are returned
 * unchanged.
 */
fun stripPrefix(name: String): String {
    val index = name.lastIndexOf(':')
    return if (index != -1) name.substring(index + 1) else name
}
