package resources

import com.syvivo.ott.R

/**
 * The app's layouts for a row of the cast control screen's body and a row of the subtitle popup.
 */
object LayoutResources {
    val textItem = R.layout.cast_text_item
    val subtitleListItem = R.layout.subtitle_list_item
}
