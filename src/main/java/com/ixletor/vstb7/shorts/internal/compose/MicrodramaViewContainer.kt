package com.ixletor.vstb7.shorts.internal.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ixletor.vstb7.shorts.internal.compose.viewModel.OverlayViewModel
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaConfig
import com.ixletor.vstb7.shorts.model.MicrodramaContentData

@Composable
internal fun MicrodramaViewContainer(
    data: MicrodramaContentData,
    config: MicrodramaConfig,
    callbacks: MicrodramaCallbacks,
    viewModel: OverlayViewModel
) {

    // remember has no keys, so one MicrodramaOverlay survives every recomposition and is kept even
    // when data or config change. Without remember, each recomposition would hand the pager a
    // fresh overlay.
    val microdramaOverlay = remember { MicrodramaOverlay() }

    // The black full-size box shows behind the pager wherever it draws nothing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // The two pager arguments between data and the overlay keep their defaults
        VerticalPagerExo(
            data,
            videoOverlay = microdramaOverlay,
            config = config,
            callbacks = callbacks,
            viewModel = viewModel
        )
    }
}
