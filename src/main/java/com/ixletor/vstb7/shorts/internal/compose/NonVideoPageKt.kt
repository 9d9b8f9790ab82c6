/*
 * Renders a full-screen page for content without video: a background image from the content's
 * image metadata, a darkening scrim, a centred message and one action button. A remembered Bitmap
 * state starts null, so a placeholder drawable shows first. A one-time LaunchedEffect builds a
 * display-width URL with updatedImageURL and passes it to getImage, whose callback stores the
 * bitmap and recomposes the page with the real image. The caller supplies both texts and the
 * callbacks, and a null back callback swaps the top bar for fixed-height empty space. A preview
 * composable feeds the page sample data.
 */
package com.ixletor.vstb7.shorts.internal.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.compose.atoms.BottomGradientOverlay
import com.ixletor.vstb7.shorts.internal.compose.components.TopBar
import com.ixletor.vstb7.shorts.internal.model.ImageMetadata
import com.ixletor.vstb7.shorts.internal.model.ImageProvider
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.internal.util.getImage
import com.ixletor.vstb7.shorts.internal.util.updatedImageURL
import com.ixletor.vstb7.shorts.model.MicrodramaContentData
import com.ixletor.vstb7.shorts.model.MicrodramaMetadata
import com.ixletor.vstb7.shorts.model.MicrodramaUserStatus

/**
 * Height of the empty space reserved at the top when no back callback is given, so the centred
 * content keeps a top offset.
 */
private val TOP_BAR_DISABLED = 110.dp
private val EXPLORE_MORE_BUTTON_HEIGHT = 40.dp
/**
 * The gradient uses the top alpha for its first and last stops and the mid alpha for the centre,
 * so the edges are darker than the middle.
 */
private const val SCRIM_ALPHA_TOP = 0.8f
private const val SCRIM_ALPHA_MID = 0.7f
private const val Z_INDEX_GRADIENT = 1f

@Composable
fun NonVideoPage(
    data: MicrodramaContentData,
    onBackClicked: (() -> Unit)?,
    onExploreMoreClicked: () -> Unit,
    modifier: Modifier = Modifier,
    bodyText: String,
    buttonText: String
) {
    // Stays null until getImage delivers a bitmap, and the Box below chooses between the loaded
    // image and the placeholder on this value.
    var background by remember { mutableStateOf<Bitmap?>(null) }
    val displayMetrics = LocalContext.current.resources.displayMetrics

    // Keyed on Unit, so it runs once when the page enters composition and later changes to data do
    // not restart it.
    LaunchedEffect(Unit) {
        // widthPixels is in pixels, so the URL is sized to the display's pixel width as read at
        // first launch.
        val updatedImageUrl = updatedImageURL(
            data.metadata.imageMetadata.background,
            displayMetrics.widthPixels,
            data.metadata.imageMetadata.imageProvider
        )

        // Assigning the delivered bitmap to the state is what triggers recomposition from the
        // placeholder branch to the image branch.
        getImage(updatedImageUrl) {
            background = it
        }
    }

    // Children draw in order, so the image or placeholder sits at the bottom, the scrim covers it,
    // and the text column is on top.
    Box(modifier = modifier.fillMaxSize()) {
        // background image
        background?.let {
            // Only the loaded image gets the rounded clip; the placeholder branch fills the same
            // area unclipped.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(Padding.cornerRadius2))
                    .background(color = Color.background_3)
            ) {
                // Crop scales the bitmap to cover the whole box while keeping its aspect ratio,
                // trimming whatever overflows.
                Image(
                    bitmap = background!!.asImageBitmap(),
                    contentDescription = "Background",
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(0f),
                    contentScale = ContentScale.Crop
                )
            }
        } ?: Box(
            Modifier
                .fillMaxSize()
                .background(color = Color.background_3)
        ) {
            Image(
                painter = painterResource(id = R.drawable.placeholder_image_large),
                contentDescription = "Placeholder",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Semi-transparent scrim over the background so the primary-coloured text stays readable
        // on any image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.background_1.copy(alpha = SCRIM_ALPHA_TOP),
                            Color.background_1.copy(alpha = SCRIM_ALPHA_MID),
                            Color.background_1.copy(alpha = SCRIM_ALPHA_TOP)
                        ),
                    )
                )
        )

        // Stacks the top bar or spacer, the weighted centre content and the bottom overlay. The
        // overlay height turns a tenth of the display's pixel height into dp by dividing by
        // density: 2400 px at density 3 gives 2400 × 0.1 / 3 = 80 dp.
        Column(modifier = Modifier.fillMaxSize()) {
            // A non-null back callback shows a TopBar with an empty title, and null reserves
            // TOP_BAR_DISABLED of blank height instead.
            if (onBackClicked != null) {
                TopBar(title = "", onBackButtonPressed = onBackClicked)
            } else {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(TOP_BAR_DISABLED)
                )
            }
            // weight(1f) takes all height left between the top element and the bottom overlay, and
            // the centred arrangement places the text and button in the middle of it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = Padding.spacing32),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = bodyText,
                    color = Color.primary,
                    style = Type.bodyLarge.copy(textAlign = TextAlign.Center, lineHeight = 24.sp),
                    modifier = Modifier
                        .padding(bottom = Padding.spacing24)
                )
                // Takes 80% of the padded column width at a fixed 40 dp height, and a tap invokes
                // the caller's explore callback directly.
                Button(
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .height(EXPLORE_MORE_BUTTON_HEIGHT),
                    shape = RoundedCornerShape(Padding.cornerRadius4),
                    onClick = onExploreMoreClicked,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.secondary)
                ) {
                    Text(
                        text = buttonText,
                        color = Color.primary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        style = Type.bodyMedium.copy(textAlign = TextAlign.Center)
                    )
                }
            }

            // overlay height is a tenth of the display height
            BottomGradientOverlay(
                height = (displayMetrics.heightPixels * 0.1f / displayMetrics.density).dp,
                modifier = Modifier.zIndex(Z_INDEX_GRADIENT)
            )
        }
    }
}

/**
 * Shows the page with fixed sample data and no-op callbacks. Because onBackClicked is non-null,
 * the preview exercises the TopBar branch.
 */
@Preview()
@Composable
fun NonVideoPagePreview() {
    val microdramaData = MicrodramaContentData(
        videos = emptyList(),
        metadata = MicrodramaMetadata(
            id = "1",
            title = "",
            description = "This is a sample non-video content description.",
            imageMetadata = ImageMetadata(
                background = "",
                cover = "",
                imageProvider = ImageProvider.QUICKPLAY
            ),
            totalEpisodes = 5
        ),
        userStatus = MicrodramaUserStatus(isFavorite = false)
    )

    NonVideoPage(
        data = microdramaData,
        onBackClicked = {},
        onExploreMoreClicked = {},
        bodyText = "This is a non-video page with some interesting content.",
        buttonText = "Explore More"
    )
}
