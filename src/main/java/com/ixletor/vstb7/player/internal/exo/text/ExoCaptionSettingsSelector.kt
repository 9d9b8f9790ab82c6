package com.ixletor.vstb7.player.internal.exo.text

import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.player.text.CaptionStyle
import com.ixletor.vstb7.player.text.EdgeType
import java.lang.ref.WeakReference

internal class ExoCaptionSettingsSelector : CaptionSettingsSelector {
    // Keeping a weak reference in order to prevent view leaks
    private var weakSubtitleView: WeakReference<SubtitleView> = WeakReference(null)

    /**
     * Once a size setter has run, at most one of these pairs is non-null, because each size setter
     * clears the other.
     */
    private var fractionalTextSizePair: Pair<Float, Boolean>? = null
    private var absoluteTextSizePair: Pair<Int, Float>? = null
    /**
     * This value reaches a view only after setStyle has replaced it, since only setStyle clears
     * didUserOptDefaultTextStyle.
     */
    private var userCaptionStyle: CaptionStyle =
        toAdaptedCaptionStyle(CaptionStyleCompat.DEFAULT)

    /**
     * Both flags start true, so a view attached before any setter gets the user default style and
     * text size.
     */
    private var didUserOptDefaultTextStyle: Boolean = true
    private var didUserOptDefaultTextSize: Boolean = true

    /**
     * Converts the [CaptionStyleCompat] object into a [CaptionStyle] object
     * @param exoStyle
     * @return [CaptionStyle]
     */
    private fun toAdaptedCaptionStyle(exoStyle: CaptionStyleCompat): CaptionStyle {
        return CaptionStyle(
            exoStyle.foregroundColor,
            exoStyle.backgroundColor,
            exoStyle.windowColor,
            toAdaptedEdgeType(exoStyle.edgeType),
            exoStyle.edgeColor,
            exoStyle.typeface
        )
    }

    /**
     * Converts the [CaptionStyle] object into a [CaptionStyleCompat] object
     * @param captionStyle
     * @return [CaptionStyleCompat]
     */
    private fun toExoCaptionStyle(captionStyle: CaptionStyle): CaptionStyleCompat {
        return CaptionStyleCompat(
            captionStyle.foregroundColor,
            captionStyle.backgroundColor,
            captionStyle.windowColor,
            toExoEdgeType(captionStyle.edgeType),
            captionStyle.edgeColor,
            captionStyle.typeface
        )
    }

    /**
     * Configures the [SubtitleView] for the user needs
     * - If user expresses interest in restoring back to old caption settings i.e; didUserOptDefaultTextStyle is true, it applies the default settings
     * - Otherwise, applies the user settings to views
     */
    private fun configureStylesToView() {
        // Without a live view the settings stay in the fields, and setSubtitleView applies them
        // later.
        val subtitleView = getSubtitleView() ?: return
        if (didUserOptDefaultTextStyle) {
            subtitleView.setUserDefaultStyle()
        } else {
            subtitleView.setStyle(toExoCaptionStyle(userCaptionStyle))
        }
    }

    /**
     * Configures the [SubtitleView] for the user needs
     * - If user expresses interest in restoring back to old caption text size settings i.e; didUserOptDefaultTextSize is true, it applies the default settings
     * - Otherwise, it applies user requested text size configuration
     */
    private fun configureTextSizeToView() {
        val subtitleView = getSubtitleView() ?: return

        val fractionalTextSizePair = fractionalTextSizePair
        val absoluteTextSizePair = absoluteTextSizePair

        if (didUserOptDefaultTextSize) {
            subtitleView.setUserDefaultTextSize()
        } else {
            // The fractional size is checked first. If neither pair is set, the view keeps its
            // current size.
            when {
                fractionalTextSizePair != null -> {
                    subtitleView.setFractionalTextSize(
                        fractionalTextSizePair.first,
                        fractionalTextSizePair.second
                    )
                }

                absoluteTextSizePair != null -> {
                    subtitleView.setFixedTextSize(
                        absoluteTextSizePair.first,
                        absoluteTextSizePair.second
                    )
                }

                else -> {
                    // do nothing.
                }
            }
        }
    }

    /**
     * Returns initialized [SubtitleView] if it exists, else null will be returned.
     */
    private fun getSubtitleView(): SubtitleView? {
        return weakSubtitleView.get()
    }

    /**
     * Converts an ExoPlayer edge type to a CaptionStyle edge type
     * @param edgeType
     * @return [EdgeType]
     */
    private fun toAdaptedEdgeType(edgeType: Int): EdgeType {
        // This must stay the inverse of toExoEdgeType. The property initializer converts
        // CaptionStyleCompat.DEFAULT, so its edge type must be in 0..4 or construction throws.
        return when (edgeType) {
            0 -> EdgeType.NONE
            1 -> EdgeType.OUTLINE
            2 -> EdgeType.DROP_SHADOW
            3 -> EdgeType.RAISED
            4 -> EdgeType.DEPRESSED
            else -> throw IllegalArgumentException("Invalid Edge Type passed")
        }
    }

    /**
     * Converts a CaptionStyle edge type into an ExoPlayer edge type
     * @param edgeType
     * @return [Int]
     */
    private fun toExoEdgeType(edgeType: EdgeType): Int {
        return when (edgeType) {
            EdgeType.NONE -> 0
            EdgeType.DEPRESSED -> 4
            EdgeType.RAISED -> 3
            EdgeType.OUTLINE -> 1
            EdgeType.DROP_SHADOW -> 2
        }
    }

    /**
     * Clearing the fractional pair lets configureTextSizeToView reach the absolute branch when a
     * new view is attached.
     */
    override fun setFixedTextSize(unit: Int, size: Float) {
        // Resetting fractional reference to null since only one text size mode applies at a time
        fractionalTextSizePair = null

        didUserOptDefaultTextSize = false

        absoluteTextSizePair = Pair(
            unit, size
        )

        // Applying the change to subtitle view in real time, if one exists
        getSubtitleView()?.setFixedTextSize(unit, size)
    }

    override fun setFractionalTextSize(
        fractionOfHeight: Float,
        ignorePadding: Boolean
    ) {
        fractionalTextSizePair = Pair(
            fractionOfHeight,
            ignorePadding
        )

        // Resetting Absolute reference to null since only one text size mode applies at a time
        absoluteTextSizePair = null

        didUserOptDefaultTextSize = false

        // Applying the change to subtitle view in real time, if one exists
        getSubtitleView()?.setFractionalTextSize(fractionOfHeight, ignorePadding)
    }

    override fun setStyle(captionStyle: CaptionStyle) {
        didUserOptDefaultTextStyle = false
        userCaptionStyle = captionStyle

        // Applying the change to subtitle view in real time, if one exists
        getSubtitleView()?.setStyle(toExoCaptionStyle(captionStyle))
    }

    override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {
        // Clamped to 0..90 percent, then turned into a fraction. For example, 120 gives 0.9, 25
        // gives 0.25 and -5 gives 0.0.
        val subtitleBottomMarginFraction =
            subtitleBottomMarginPosition.coerceIn(0..90).toFloat() / 100
        // Applying the change to subtitle view in real time, if one exists
        getSubtitleView()?.setBottomPaddingFraction(subtitleBottomMarginFraction)
    }

    /**
     * Sets up the view to caption settings selector, after this operation any change to caption generated
     * during this session will be reflected in [subtitleView]
     * The settings may include views appearance like captions bottom margin, text size, foreground etc..
     */
    fun setSubtitleView(subtitleView: SubtitleView) {
        // The reference must be replaced before configuring, because both configure steps read the
        // view through getSubtitleView. The view is held weakly, so after it is collected the
        // setters only record state.
        weakSubtitleView = WeakReference(subtitleView)
        //Re-Applying Pre-configured settings to the new view
        configureStylesToView()
        configureTextSizeToView()
    }


    override fun setUserDefaultStyle() {
        // The flag makes setSubtitleView apply the default style to later views instead of
        // userCaptionStyle.
        didUserOptDefaultTextStyle = true
        //If user prefers to use default configuration, it doesn't matter what configuration user implemented, It applies default configurations to view
        getSubtitleView()?.setUserDefaultStyle()
    }

    override fun setUserDefaultTextSize() {
        // The stored size pairs are kept but ignored while this flag is true. The next size setter
        // clears the flag again.
        didUserOptDefaultTextSize = true
        //If user prefers to use default configuration,it doesn't matter what configuration user implemented, It applies default configurations to view
        getSubtitleView()?.setUserDefaultTextSize()
    }
}
