/*
 * Unless skipped, draws the R.drawable.share painter through s_2.a with description "Share" and
 * tint Color.primary. The call sits between o_2.U and o_2.T calls keyed 521473372, which run only
 * while o_2.M() is true.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import b3.c_2
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.Color
import h1.s_2
import k1.l_2
import k1.o_2

internal object EpisodeSelectorHeaderBarLambda : (l_2, Int) -> Unit {
        override fun invoke(stateBag: l_2, changed: Int) {
            // The body is skipped only when changed masked with 3 equals 2 and stateBag.h() is
            // true; in that case stateBag.L() runs instead.
            if ((changed and 3) != 2 || !stateBag.h()) {
                if (o_2.M()) {
                    o_2.U(521473372, changed, -1, "com.ixletor.vstb7.shorts.internal.compose.components.ComposableSingletons\$EpisodeSelectorHeaderBarKt.lambda-1.<anonymous> (EpisodeSelectorHeaderBar.kt:140)")
                }
                s_2.a(c_2.c(R.drawable.share, stateBag, 0), "Share", null, Color.primary, stateBag, 3120, 4)
                if (o_2.M()) {
                    o_2.T()
                }
            } else {
                stateBag.L()
            }
        }
    }
