package resources

import com.syvivo.ott.R

/**
 * The app's ids of the cast button (a menu item's, on the expanded controls) and of a subtitle row's radio button.
 */
object IdResources {
    val castButton = R.id.cast_button
    val subtitleRadioButton = R.id.subtitle_radio_button
}
