/*
 * Helpers for moving views between parents. One walks the ancestor chain to read a
 * removeClippedSubviews flag, and the others find the direct ViewGroup parent and detach a view
 * from it, making it visible again.
 */
package app.view

import android.view.View
import android.view.ViewGroup
import com.facebook.react.views.scroll.b_2
import com.facebook.react.views.scroll.c_2
import com.swmansion.rnscreens.c0_2

internal fun View.hasRemoveClippedSubviewsAncestor(): Boolean {
  if (this is b_2 || this is c_2) {
    // A scroll view itself is not checked against its ancestors.
    return false
  }

  var parent = this.parent
  // Climbing stops at the first parent that is not a ViewGroup, or at a c0_2. The nearest b_2 or
  // c_2 ancestor found before that decides the result; if none is found, the result is false.
  while (parent is ViewGroup && parent !is c0_2) {
    when (parent) {
      is b_2 -> return parent.removeClippedSubviews
      is c_2 -> return parent.removeClippedSubviews
    }

    val currentParent: ViewGroup = parent
    parent = currentParent.parent
  }

  return false
}

internal fun View.getParentViewGroup(): ViewGroup? {
  return parent as? ViewGroup
}

internal fun <T : View> T.detachFromParent(): T {
  getParentViewGroup()?.let { parentToClearFrom ->
    parentToClearFrom.endViewTransition(this)
    parentToClearFrom.removeView(this)
  }
  visibility = View.VISIBLE
  return this
}
