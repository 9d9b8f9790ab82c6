/*
 * Draws one tappable episode cell. EpisodeNumberItem passes onClick, a rounded shape and a
 * background chosen by isSelected to y0_2.b. The cell's content box shows the episode number, may
 * show an R.drawable.lock_keyhole icon depending on the lock flag, and shows a nested box holding
 * WaveformVisualizer when isSelected is true. Both functions fold their change flags into a mask,
 * call L() instead of the body when the mask and h() allow it, and register a lambda that calls
 * them again with changed or 1. EpisodeNumberItemPreview calls the item with fixed values and a
 * stored no-op click.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import androidx.compose.foundation.layout.j_2
import androidx.compose.foundation.layout.m_2
import androidx.compose.ui.d_2

import b1.g_2

import b2.c_2

import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.compose.atoms.WaveformVisualizer
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

import g3.m0_2

import h1.e1_2
import h1.y0_2

import k1.d4_2
import k1.j2_2
import k1.l_2
import k1.o_2

import q3.i_2

import t3.h_2

/**
 * Cell width 53, height 50 and waveform box size 30, each passed through h_2.l before use as
 * sizes.
 */
private val EPISODE_SELECTOR_CELL_HEIGHT = h_2.l(50f)
private val EPISODE_SELECTOR_CELL_WIDTH = h_2.l(53f)
private val WAVEFORM_VISUALIZER = h_2.l(30f)

/**
 * changed holds one slot per parameter: episodeNumber 6, isSelected 48, isLocked 384, onClick
 * 3072. In changed1, bits 1, 2, 4 and 8 mark those parameters as defaulted; bit 4 also resets
 * isLocked to false.
 */
public fun EpisodeNumberItem(
    episodeNumber: Int,
    isSelected: Boolean,
    isLocked: Boolean,
    onClick: () -> Unit,
    stateBag: l_2,
    changed: Int,
    changed1: Int
) {
    // Kept as a var so the changed1 bit 4 default can replace it before the content lambda and the
    // restart lambda read it.
    var isLocked = isLocked
    var dirty = changed
    val composer = stateBag.g(-1289612895)
    // A set changed1 bit fills that parameter's slot completely. Otherwise an empty slot is filled
    // from composer.c, a or E, using the higher value (4, 32, 256, 2048) when the call returns
    // true. Example: changed = 0, changed1 = 0 and a true result from composer.c gives dirty 4 for
    // episodeNumber.
    if ((changed1 and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 6) == 0) {
        dirty = (if (composer.c(episodeNumber)) 4 else 2) or changed
    }
    if ((changed1 and 2) != 0) {
        dirty = dirty or 48
    } else if ((changed and 48) == 0) {
        dirty = dirty or if (composer.a(isSelected)) 32 else 16
    }
    if ((changed1 and 4) != 0) {
        dirty = dirty or 384
    } else if ((changed and 384) == 0) {
        dirty = dirty or if (composer.a(isLocked)) 256 else 128
    }
    if ((changed1 and 8) != 0) {
        dirty = dirty or 3072
    } else if ((changed and 3072) == 0) {
        dirty = dirty or if (composer.E(onClick)) 2048 else 1024
    }
    // The mask 1171 covers bit 0 and the low bit of each slot. The body is skipped only when bit 0
    // is clear, every slot reads 2, 16, 128 or 1024, and composer.h() is true. Example: dirty 1170
    // skips, while dirty 1172 (episodeNumber slot 4) masks to 1168 and runs the body.
    if ((dirty and 1171) == 1170 && composer.h()) {
        composer.L()
    } else {
        // The default is applied only on this path; the skip path keeps the passed value.
        if ((changed1 and 4) != 0) {
            isLocked = false
        }
        if (o_2.M()) {
            o_2.U(
                -1289612895,
                dirty,
                -1,
                "com.ixletor.vstb7.shorts.internal.compose.components.EpisodeNumberItem (EpisodeNumberItem.kt:46)"
            )
        }
        // shape goes to y0_2.b, while cellModifier applies c_2.a with its own
        // g_2.c(Padding.cornerRadius8) and then m_2.m with the cell width and height.
        val shape = g_2.c(Padding.cornerRadius8)
        val background = if (isSelected) Color.secondary else Color.background_3
        val cellModifier = m_2.m(
            c_2.a(d_2.a_5, g_2.c(Padding.cornerRadius8)),
            EPISODE_SELECTOR_CELL_WIDTH,
            EPISODE_SELECTOR_CELL_HEIGHT
        )
        // Holds isLocked after any default has been applied; the content lambda reads this value.
        val lockedState = isLocked
        // Cell content: the episode number, plus a lock icon or a waveform depending on state
        val content = object : (l_2, Int) -> Unit {
            // Uses its own change mask and skips only when contentChanged masked with 3 equals 2
            // and boxComposer.h() is true.
            override fun invoke(boxComposer: l_2, contentChanged: Int) {
                if ((contentChanged and 3) == 2 && boxComposer.h()) {
                    boxComposer.L()
                } else {
                    if (o_2.M()) {
                        o_2.U(
                            38166764,
                            contentChanged,
                            -1,
                            "com.ixletor.vstb7.shorts.internal.compose.components.EpisodeNumberItem.<anonymous> (EpisodeNumberItem.kt:57)"
                        )
                    }
                    val modifierCompanion = d_2.a_5
                    val fillModifier = m_2.e(modifierCompanion, 0.0f, 1, null)
                    val alignments = x1.d_2.a
                    val centerAlignment = alignments.e()
                    val number = episodeNumber
                    val locked = lockedState
                    val selected = isSelected
                    // The outer box writes its measure policy from alignments.e(), the locals from
                    // p() and the fill modifier materialized by e() into the node opened below.
                    val measurePolicy = androidx.compose.foundation.layout.d_2.g(centerAlignment, false)
                    val compositeKeyHash = k1.h_2.a(boxComposer, 0)
                    val localMap = boxComposer.p()
                    val materializedModifier = androidx.compose.ui.c_2.e(boxComposer, fillModifier)
                    val nodeFactory = w2.g_2.b0
                    val nodeConstructor = nodeFactory.a()
                    if (boxComposer.j() !is k1.d_2) {
                        k1.h_2.c()
                    }
                    // H() here pairs with the t() at the end of this lambda. B() receives the node
                    // constructor only when e() is true; otherwise q() is called.
                    boxComposer.H()
                    if (boxComposer.e()) {
                        boxComposer.B(nodeConstructor)
                    } else {
                        boxComposer.q()
                    }
                    val updater = d4_2.a(boxComposer)
                    d4_2.b(updater, measurePolicy, nodeFactory.c())
                    d4_2.b(updater, localMap, nodeFactory.e())
                    val setCompositeKeyHash = nodeFactory.b()
                    // The key hash is written through r() and i() only when e() is true or A()
                    // holds a different hash.
                    if (updater.e() || updater.A() != compositeKeyHash) {
                        updater.r(compositeKeyHash)
                        updater.i(compositeKeyHash, setCompositeKeyHash)
                    }
                    d4_2.b(updater, materializedModifier, nodeFactory.d())
                    val boxScope = androidx.compose.foundation.layout.f_2.a
                    // The label is the plain decimal number (12 gives "12"), drawn in
                    // Color.primary with Type.bodyMedium copied using j3.y_2.b.a().
                    val label = number.toString()
                    val textStyle = m0_2.c(
                        Type.bodyMedium, 0L, 0L, j3.y_2.b.a(), null, null, null, null,
                        0L, null, null, null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null,
                        16777211, null
                    )
                    e1_2.b(
                        label, null, Color.primary, 0L, null, null, null, 0L, null,
                        i_2.h(i_2.b.a()), 0L, 0, false, 0, 0, null, textStyle, boxComposer, 384, 0, 65018
                    )
                    // Each U() here, keyed -248851555 or -248840629, pairs with the O() after its
                    // if, which runs whether or not the branch was taken.
                    boxComposer.U(-248851555)
                    if (!locked) {
                        val lockPainter = b3.c_2.c(R.drawable.lock_keyhole, boxComposer, 0)
                        val lockTint = Color.background_7
                        h1.s_2.a(
                            lockPainter,
                            "Locked",
                            j_2.i(
                                boxScope.a(m_2.k(modifierCompanion, ViewSize.iconSmall), alignments.n()),
                                Padding.spacing6
                            ),
                            lockTint,
                            boxComposer,
                            3120,
                            0
                        )
                    }
                    boxComposer.O()
                    boxComposer.U(-248840629)
                    // When selected, a second node of size 30, placed with alignments.c() and
                    // j_2.i(…, Padding.spacing8), holds a WaveformVisualizer that fills it through
                    // m_2.c. The t() in this branch pairs with the H() in this branch.
                    if (selected) {
                        val waveformModifier = j_2.i(
                            boxScope.a(m_2.k(modifierCompanion, WAVEFORM_VISUALIZER), alignments.c()),
                            Padding.spacing8
                        )
                        val waveformPolicy = androidx.compose.foundation.layout.d_2.g(alignments.c(), false)
                        val waveformKeyHash = k1.h_2.a(boxComposer, 0)
                        val waveformLocalMap = boxComposer.p()
                        val waveformMaterialized = androidx.compose.ui.c_2.e(boxComposer, waveformModifier)
                        val waveformConstructor = nodeFactory.a()
                        if (boxComposer.j() !is k1.d_2) {
                            k1.h_2.c()
                        }
                        boxComposer.H()
                        if (boxComposer.e()) {
                            boxComposer.B(waveformConstructor)
                        } else {
                            boxComposer.q()
                        }
                        val waveformUpdater = d4_2.a(boxComposer)
                        d4_2.b(waveformUpdater, waveformPolicy, nodeFactory.c())
                        d4_2.b(waveformUpdater, waveformLocalMap, nodeFactory.e())
                        val setWaveformKeyHash = nodeFactory.b()
                        if (waveformUpdater.e() || waveformUpdater.A() != waveformKeyHash) {
                            waveformUpdater.r(waveformKeyHash)
                            waveformUpdater.i(waveformKeyHash, setWaveformKeyHash)
                        }
                        d4_2.b(waveformUpdater, waveformMaterialized, nodeFactory.d())
                        WaveformVisualizer(m_2.c(modifierCompanion, 0.0f, 1, null), null, boxComposer, 6, 2)
                        boxComposer.t()
                    }
                    boxComposer.O()
                    // Closes the outer node opened before the label.
                    boxComposer.t()
                    if (o_2.M()) {
                        o_2.T()
                    }
                }
            }
        }
        // The content is wrapped by s1.d_2.e under key 38166764, the same key its own o_2.U uses.
        // (dirty shr 9) and 14 moves the onClick slot down to bits 1 to 3: a dirty value
        // containing 2048 gives 4, and one containing 3072 gives 6.
        y0_2.b(
            onClick,
            cellModifier,
            false,
            shape,
            background,
            0L,
            0.0f,
            0.0f,
            null,
            null,
            s1.d_2.e(38166764, true, content, composer, 54) as (l_2, Int) -> Unit,
            composer,
            (dirty shr 9) and 14,
            6,
            996
        )
        if (o_2.M()) {
            o_2.T()
        }
    }
    // When k() returns a scope, it receives a lambda that calls this function again with the same
    // arguments, the possibly defaulted isLocked, changed with bit 0 set through j2_2.a, and the
    // same changed1.
    val scope = composer.k()
    if (scope != null) {
        val lockedArgument = isLocked
        scope.a { restartComposer: l_2, _: Int ->
            EpisodeNumberItem(
                episodeNumber,
                isSelected,
                lockedArgument,
                onClick,
                restartComposer,
                j2_2.a(changed or 1),
                changed1
            )
        }
    }
}

/**
 * Preview of episode 1, not selected, with isLocked false. It calls L() instead of the body only
 * when changed is 0 and h() is true.
 */
private fun EpisodeNumberItemPreview(stateBag: l_2, changed: Int) {
    val composer = stateBag.g(1388281974)
    if (changed == 0 && composer.h()) {
        composer.L()
    } else {
        if (o_2.M()) {
            o_2.U(
                1388281974,
                changed,
                -1,
                "com.ixletor.vstb7.shorts.internal.compose.components.EpisodeNumberItemPreview (EpisodeNumberItem.kt:98)"
            )
        }
        // A new empty click lambda is made and passed to r() only when A() returns l_2.a.a();
        // otherwise the value A() returned is used as the click handler.
        composer.U(-214983239)
        var remembered: Any? = composer.A()
        if (remembered == l_2.a.a()) {
            val emptyClick: () -> Unit = { }
            remembered = emptyClick
            composer.r(remembered)
        }
        val onClick = remembered as () -> Unit
        composer.O()
        // 3510 is 6 + 48 + 384 + 3072, so all four parameter slots are filled. changed1 = 0 marks
        // no defaults, so the item makes none of its composer.c, a or E calls.
        EpisodeNumberItem(
            1,
            false,
            false, onClick, composer, 3510, 0
        )
        if (o_2.M()) {
            o_2.T()
        }
    }
    // Registers a restart the same way as the item, with bit 0 of changed set through j2_2.a.
    val scope = composer.k()
    if (scope != null) {
        scope.a { restartComposer: l_2, _: Int ->
            EpisodeNumberItemPreview(restartComposer, j2_2.a(changed or 1))
        }
    }
}
