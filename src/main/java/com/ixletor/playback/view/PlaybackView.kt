/*
 * Lays out this FrameLayout's children once per display frame instead of waiting for layout
 * requests. Each constructor posts a Choreographer callback that does four things: it measures
 * every child to this view's measured size, centres it, fires the global layout listeners, and
 * stores itself in frameCallback. It then reposts itself while the view is attached. The attach
 * and detach overrides use that stored reference to resume or stop the loop.
 */
package com.ixletor.playback.view

import android.content.Context
import android.util.AttributeSet
import android.view.Choreographer
import android.widget.FrameLayout

/**
 * Every constructor starts the same self-reposting frame callback, so children are laid out on
 * every frame whether or not a layout was requested. The callback stops reposting while the view
 * is detached and is posted again when the view is reattached.
 */
class PlaybackView : FrameLayout {

    /**
     * Assigned only inside doFrame, so it stays null until the first frame has run; attaching or
     * detaching before then removes and reposts nothing.
     */
    private var frameCallback: Choreographer.FrameCallback? = null

    constructor(context: Context) : super(context) {
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                manuallyLayoutChildren()
                // This layout does not go through requestLayout, so OnGlobalLayoutListeners are
                // dispatched by hand to hear about each pass.
                viewTreeObserver.dispatchOnGlobalLayout()
                frameCallback = this
                // When the view is detached the loop ends here; onAttachedToWindow later posts the
                // stored callback again.
                if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                manuallyLayoutChildren()
                viewTreeObserver.dispatchOnGlobalLayout()
                frameCallback = this
                if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                manuallyLayoutChildren()
                viewTreeObserver.dispatchOnGlobalLayout()
                frameCallback = this
                if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                manuallyLayoutChildren()
                viewTreeObserver.dispatchOnGlobalLayout()
                frameCallback = this
                if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        frameCallback?.let {
            // Removing first leaves at most one pending copy, so reattaching while a frame is
            // still queued does not double the work done per frame.
            Choreographer.getInstance().removeFrameCallback(it)
            Choreographer.getInstance().postFrameCallback(it)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        frameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
    }

    fun manuallyLayoutChildren() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Layout params are ignored; before this view has itself been measured, measuredWidth
            // and measuredHeight are 0, so both exact specs are 0.
            child.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )

            // do nothing with our layout params -- size them to the screen for now, overlay on top.
            val left = if (width == child.measuredWidth) {
                0
            } else {
                (width - child.measuredWidth) / 2
            }
            // Centring works as for left: with height 1920 and a child measured at 1800, top is
            // (1920 - 1800) / 2 = 60; a child taller than this view gets a negative top.
            val top = if (height == child.measuredHeight) {
                0
            } else {
                (height - child.measuredHeight) / 2
            }

            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

}
