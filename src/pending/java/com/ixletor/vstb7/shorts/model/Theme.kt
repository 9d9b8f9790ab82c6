package com.ixletor.vstb7.shorts.model

import e2.t1_2

/**
 * Every field defaults to null, so Theme() leaves all four unset.
 */
data class Theme(
    val primaryColor: t1_2? = null,
    val secondaryColor: t1_2? = null,
    val backgroundColor: t1_2? = null,
    val fontFamily: Typography? = null,
)
