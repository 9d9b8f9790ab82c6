/*
 * Draws a scanner viewfinder, with an L-shaped mark at each corner of frameRect and a horizontal
 * laser line that sweeps down through it. onMeasure sizes frameRect from the measured view size.
 * onDraw draws the corners and the laser, moves the laser on by the elapsed time and then
 * invalidates frameRect, so drawing repeats frame after frame. scanLineY and lastFrameTime hold
 * the animation state between onDraw calls.
 */
package scanoverlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import com.rncamerakit.j_2

class ScanOverlayView : View {

    private var framePaint: Paint = Paint()
    private var laserPaint: Paint = Paint()
    /**
     * This field is public, but onMeasure overwrites all four edges on every measure pass.
     */
    var frameRect: Rect = Rect()
    private var measuredWidth = 0
    private var measuredHeight = 0
    /**
     * The length in pixels of each arm of a corner mark. It is set once in initPaints and is not
     * rescaled when the view is measured.
     */
    private var cornerLength = 0
    /**
     * This value only moves forward in whole multiples of 8 ms, so leftover milliseconds count
     * toward the next frame's elapsed time.
     */
    private var lastFrameTime: Long = System.currentTimeMillis()
    /**
     * The laser's current y in view pixels. It starts at 0 and drawLaser resets it to
     * frameRect.top whenever it is outside the frame.
     */
    private var scanLineY = 0


    constructor(context: Context) : super(context) {
        initPaints(context)
    }

    /**
     * Each corner gets two lines of cornerLength that start at that corner, one along each edge.
     * The arms from the right and bottom edges subtract cornerLength so that they point inward.
     */
    private fun drawCorners(canvas: Canvas) {
        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.top.toFloat(),
            frameRect.left.toFloat(),
            (frameRect.top + cornerLength).toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.top.toFloat(),
            (frameRect.left + cornerLength).toFloat(),
            frameRect.top.toFloat(),
            framePaint
        )

        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.bottom.toFloat(),
            frameRect.left.toFloat(),
            (frameRect.bottom - cornerLength).toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.bottom.toFloat(),
            (frameRect.left + cornerLength).toFloat(),
            frameRect.bottom.toFloat(),
            framePaint
        )

        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.top.toFloat(),
            (frameRect.right - cornerLength).toFloat(),
            frameRect.top.toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.top.toFloat(),
            frameRect.right.toFloat(),
            (frameRect.top + cornerLength).toFloat(),
            framePaint
        )

        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.bottom.toFloat(),
            frameRect.right.toFloat(),
            (frameRect.bottom - cornerLength).toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.bottom.toFloat(),
            (frameRect.right - cornerLength).toFloat(),
            frameRect.bottom.toFloat(),
            framePaint
        )
    }

    private fun drawLaser(canvas: Canvas, msPassedFromLastFrame: Long) {
        // Restarts the sweep at the top once the line passes the bottom. This also moves the line
        // from its starting 0 into the frame.
        if (scanLineY > frameRect.bottom || scanLineY < frameRect.top) {
            scanLineY = frameRect.top
        }
        canvas.drawLine(
            (frameRect.left + 5).toFloat(),
            scanLineY.toFloat(),
            (frameRect.right - 5).toFloat(),
            scanLineY.toFloat(),
            laserPaint
        )
        // Move the laser one pixel down for every 8 ms elapsed
        scanLineY += (msPassedFromLastFrame / 8).toInt()
    }

    private fun initPaints(context: Context) {
        framePaint = Paint()
        framePaint.style = Paint.Style.STROKE
        framePaint.strokeWidth = 5F

        laserPaint.style = Paint.Style.STROKE
        laserPaint.strokeWidth = 5F

        cornerLength = context.resources.getDimensionPixelSize(j_2.a)
    }

    override fun onDraw(canvas: Canvas) {
        // Elapsed time is measured from lastFrameTime, which may lag real time by up to 7 ms of
        // carried remainder.
        val msPassedFromLastFrame = System.currentTimeMillis() - lastFrameTime
        super.onDraw(canvas)
        drawCorners(canvas)
        drawLaser(canvas, msPassedFromLastFrame)
        // For example, 20 ms elapsed moves the laser 20 / 8 = 2 px and advances lastFrameTime by
        // 16 ms, which leaves 4 ms for the next frame.
        lastFrameTime += msPassedFromLastFrame / 8 * 8
        // Invalidating from inside onDraw schedules the next redraw of the frame area, which keeps
        // the animation running.
        invalidate(frameRect)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuredWidth = getMeasuredWidth()
        measuredHeight = getMeasuredHeight()
        val frameSideFraction = 7
        val frameWidthFraction: Int = measuredWidth / frameSideFraction
        // For a 1080x1920 view, left is 1080 / 7 = 154, right is 926, top is (1920 / 2.75).toInt()
        // = 698 and bottom is 1222.
        val frameTopFraction = (measuredHeight / 2.75).toInt()
        frameRect.left = frameWidthFraction
        frameRect.right = measuredWidth - frameWidthFraction
        frameRect.top = frameTopFraction
        frameRect.bottom = measuredHeight - frameTopFraction
    }

    /**
     * Takes a packed color int. Because onDraw keeps invalidating, the change shows on the next
     * frame.
     */
    fun setFrameColor(borderColor: Int) {
        framePaint.color = borderColor
    }

    fun setLaserColor(laserColor: Int) {
        laserPaint.color = laserColor
    }

    companion object

}
