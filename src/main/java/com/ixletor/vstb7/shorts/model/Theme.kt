/*
 * Bundles optional styling values; each defaults to null and may stay unset.
 */
package com.ixletor.vstb7.shorts.model

import androidx.compose.ui.graphics.Color

data class Theme(
    val primaryColor: Color? = null,
    val secondaryColor: Color? = null,
    val backgroundColor: Color? = null,
    val fontFamily: Typography? = null,
)
