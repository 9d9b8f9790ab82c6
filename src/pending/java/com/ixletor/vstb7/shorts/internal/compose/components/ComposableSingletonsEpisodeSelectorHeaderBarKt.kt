/*
 * Holds EpisodeSelectorHeaderBarLambda wrapped once by d_2.c under its own key 521473372, cast
 * back to its function type.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import k1.l_2
import s1.d_2

public object ComposableSingletonsEpisodeSelectorHeaderBarKt {
    internal val lambda_1: (l_2, Int) -> Unit =
        d_2.c(521473372, false, EpisodeSelectorHeaderBarLambda) as (l_2, Int) -> Unit
}
