/*
 * Holds BottomBarLambda wrapped once by d_2.c under its own key 472731662, cast back to the
 * lambda's function type.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import h1.x0_2
import k1.l_2
import s1.d_2

public object ComposableSingletonsBottomBarKt {
    internal val lambda_1: (x0_2, l_2, Int) -> Unit =
        d_2.c(472731662, false, BottomBarLambda) as (x0_2, l_2, Int) -> Unit
}
