/*
 * Holds a required font family name plus optional bold and italic families and optional heading,
 * subtitle and body styles, each null when not supplied.
 */
package com.ixletor.vstb7.shorts.model

data class Typography(
    val fontFamily: String,
    val fontFamilyBold: String? = null,
    val fontFamilyItalic: String? = null,
    val h1: FontStyle? = null,
    val h2: FontStyle? = null,
    val h3: FontStyle? = null,
    val h4: FontStyle? = null,
    val h5: FontStyle? = null,
    val h6: FontStyle? = null,
    val sub1: FontStyle? = null,
    val sub2: FontStyle? = null,
    val body1: FontStyle? = null,
    val body2: FontStyle? = null,
)
