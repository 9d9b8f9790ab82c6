/*
 * Builds a Fresco ControllerListener2.Extras (imported as ImageLoadInfo) from image-loading
 * parameters. Each call creates a new Extras object and assigns the map arguments as given.
 */
package app.imaging.metadata

import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import com.facebook.fresco.ui.common.ControllerListener2 as ImageLoadInfo

object ImageRequestFactory {
    @JvmStatic
    fun create(
        componentAttribution: Map<String, Any>,
        shortcutAttribution: Map<String, Any>,
        dataSourceExtras: Map<String, Any>?,
        imageSourceExtras: Map<String, Any>?,
        viewportDimensions: Rect?,
        scaleType: String?,
        focusPoint: PointF?,
        imageExtras: Map<String, Any>?,
        callerContext: Any?,
        logWithHighSamplingRate: Boolean,
        mainUri: Uri?
    ): ImageLoadInfo.Extras {
        val builder = ImageLoadInfo.Extras()
        // The viewport is set only when a rectangle is passed, so a null leaves the Extras
        // defaults. For example, Rect(0, 0, 200, 100) gives viewportWidth 200 and viewportHeight
        // 100.
        if (viewportDimensions != null) {
            builder.viewportWidth = viewportDimensions.width()
            builder.viewportHeight = viewportDimensions.height()
        }
        builder.scaleType = scaleType
        // The focus coordinates are copied only when a point is supplied.
        if (focusPoint != null) {
            builder.focusX = focusPoint.x
            builder.focusY = focusPoint.y
        }
        builder.callerContext = callerContext
        builder.logWithHighSamplingRate = logWithHighSamplingRate
        builder.mainUri = mainUri
        builder.datasourceExtras = dataSourceExtras
        builder.imageExtras = imageExtras
        builder.shortcutExtras = shortcutAttribution
        builder.componentExtras = componentAttribution
        builder.imageSourceExtras = imageSourceExtras
        return builder
    }
}
