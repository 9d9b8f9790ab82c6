package resources

import com.syvivo.ott.R

/**
 * The app's drawables on the cast control screen and its subtitle popup.
 */
object DrawableResources {
    val placeholder = R.drawable.placeholder_image_large
    val playIcon = R.drawable.play
    val pauseIcon = R.drawable.pause
    val popupBackground = R.drawable.popup_background
}
