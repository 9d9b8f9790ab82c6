/*
 * Adds small helpers to XmlPullParser for checking the current event, reading attributes, and
 * reading or skipping element content. The tag checks compare either the full name or the name
 * after its namespace prefix, the latter through stripPrefix. Numeric attribute getters fall back
 * to zero instead of failing. getText and maybeSkipTag move the parser forward, so callers must
 * account for where it stops.
 */
package com.ixletor.vstb7.util

import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

@Throws(XmlPullParserException::class)
fun XmlPullParser.isEndTag(): Boolean {
    return this.eventType == XmlPullParser.END_TAG
}

@Throws(XmlPullParserException::class)
fun XmlPullParser.isStartTag(): Boolean {
    return this.eventType == XmlPullParser.START_TAG
}

@Throws(XmlPullParserException::class)
fun XmlPullParser.isEndTag(name: String): Boolean {
    return isEndTag() && this.name == name
}

/**
 * Matches 'media:content' as 'content', and also matches an unprefixed 'content'.
 */
@Throws(XmlPullParserException::class)
fun XmlPullParser.isEndTagIgnorePrefix(name: String): Boolean {
    return isEndTag() && stripPrefix(this.name) == name
}

@Throws(XmlPullParserException::class)
fun XmlPullParser.isStartTag(name: String): Boolean {
    return isStartTag() && this.name == name
}

@Throws(XmlPullParserException::class)
fun XmlPullParser.isStartTagIgnorePrefix(name: String): Boolean {
    return isStartTag() && stripPrefix(this.name) == name
}

/**
 * Compares the full attribute name, including any prefix, and returns the first match, or null
 * when the attribute is absent.
 */
fun XmlPullParser.getAttributeValue(attributeName: String): String? {
    for (i in 0 until this.attributeCount) {
        if (this.getAttributeName(i) == attributeName) {
            return this.getAttributeValue(i)
        }
    }

    return null
}

fun XmlPullParser.getAttributeValueIgnorePrefix(attributeName: String): String? {
    for (i in 0 until this.attributeCount) {
        if (stripPrefix(this.getAttributeName(i)) == attributeName) {
            return this.getAttributeValue(i)
        }
    }

    return null
}

/**
 * Returns 0.0 both when the attribute is missing and when it does not parse, so a stored zero
 * cannot be told apart from either case.
 */
fun XmlPullParser.getDoubleAttributeValue(attributeName: String): Double {
    val attributeValue = getAttributeValue(attributeName)

    var parsedValue = 0.0
    if (attributeValue != null) {
        try {
            parsedValue = attributeValue.toDouble()
        } catch (ignore: NumberFormatException) {
        }
    }

    return parsedValue
}

fun XmlPullParser.getFloatAttributeValue(attributeName: String): Float {
    val attributeValue = getAttributeValue(attributeName)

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
 * Example: '12' gives 12, while '1.5', 'abc' or a missing attribute gives 0.
 */
fun XmlPullParser.getIntAttributeValue(attributeName: String): Int {
    val attributeValue = getAttributeValue(attributeName)

    var parsedValue = 0
    if (attributeValue != null) {
        try {
            parsedValue = attributeValue.toInt()
        } catch (ignore: NumberFormatException) {
        }
    }

    return parsedValue
}

fun XmlPullParser.getLongAttributeValue(attributeName: String): Long {
    val attributeValue = getAttributeValue(attributeName)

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
        // nextTag skips whitespace and needs a start or end tag next; any other content makes it
        // throw.
        xpp.nextTag()
    }
    return text?.trim { it <= ' ' }
}

@Throws(IOException::class, XmlPullParserException::class)
fun XmlPullParser.maybeSkipTag() {
    if (!isStartTag()) {
        return
    }
    var depth = 1
    while (depth != 0) {
        this.next()
        when {
            isStartTag() -> depth++
            isEndTag() -> depth--
        }
    }
}

/**
 * Keeps the text after the last colon: 'a:b:c' gives 'c', and a name without a colon is returned
 * as is.
 */
fun stripPrefix(name: String): String {
    val index = name.lastIndexOf(':')
    return if (index != -1) name.substring(index + 1) else name
}
