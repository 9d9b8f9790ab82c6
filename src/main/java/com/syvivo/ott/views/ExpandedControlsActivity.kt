/*
 * Extends the stock Cast expanded controller only to add an options menu, whose
 * IdResources.castButton item is set up as a media route button.
 */
package com.syvivo.ott.views

import android.view.Menu
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import resources.IdResources
import resources.MenuResources

class ExpandedControlsActivity : ExpandedControllerActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(MenuResources.menu, menu)
        CastButtonFactory.setUpMediaRouteButton(
            this,
            menu,
            IdResources.castButton
        )
        return true
    }
}
