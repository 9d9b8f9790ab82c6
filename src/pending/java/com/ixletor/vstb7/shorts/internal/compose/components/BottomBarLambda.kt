/*
 * Unless skipped, emits one layout call given m_2.k(d_2.a_5, Padding.spacing0) with flag 6. The
 * call sits between o_2.U and o_2.T calls keyed 472731662, which run only while o_2.M() is true.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import androidx.compose.foundation.layout.m_2
import androidx.compose.ui.d_2
import com.ixletor.vstb7.shorts.internal.theme.Padding
import h1.x0_2
import k1.l_2
import k1.o_2

internal object BottomBarLambda : (x0_2, l_2, Int) -> Unit {
        override fun invoke(it: x0_2, stateBag: l_2, changed: Int) {
            // The body is skipped only when changed masked with 17 equals 16 (for example changed
            // = 16) and stateBag.h() is true; in that case stateBag.L() runs instead.
            if ((changed and 17) != 16 || !stateBag.h()) {
                if (o_2.M()) {
                    o_2.U(472731662, changed, -1, "com.ixletor.vstb7.shorts.internal.compose.components.ComposableSingletons\$BottomBarKt.lambda-1.<anonymous> (BottomBar.kt:171)")
                }
                androidx.compose.foundation.layout.d_2.a(m_2.k(d_2.a_5, Padding.spacing0), stateBag, 6)
                if (o_2.M()) {
                    o_2.T()
                }
            } else {
                stateBag.L()
            }
        }
    }
