/*
 * Hosts an existing FrameLayout inside Compose and reports to the caller each time that view is
 * attached to or detached from a window. One listener is kept per container. It is registered when
 * the view is handed to AndroidView and removed when the composable leaves or the container
 * changes.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun PlayerView(
    container: FrameLayout,
    onViewAttachmentChanged: (Boolean) -> Unit,
) {
    // Remembered per container so that the same listener instance is both added and later removed.
    val attachListener = remember(container) {
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        onViewAttachmentChanged(true)
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        onViewAttachmentChanged(false)
                    }
                }
    }
    // Keyed on container, so switching containers disposes the old effect and unregisters its
    // listener.
    DisposableEffect(container) {
        onDispose { container.removeOnAttachStateChangeListener(attachListener) }
    }
    AndroidView(
        factory = {
            // A view can only have one parent, so detach it from any previous one first
            (container.parent as? ViewGroup)?.removeView(container)
            container.addOnAttachStateChangeListener(attachListener)
            container
        },
        modifier = Modifier.fillMaxSize(),
    )
}
