package resources

import com.syvivo.ott.R

/**
 * The app's options menu of the expanded controls, with its cast button.
 */
object MenuResources {
    val menu = R.menu.expanded_controls
}
