/*
 * Holds optional styling values as strings, and any of them may be null.
 */
package com.ixletor.model

data class Theme(
    val primaryColor: String?,
    val secondaryColor: String?,
    val backgroundColor: String?,
    val fontFamily: String?
)
