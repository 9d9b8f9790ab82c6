/*
 * Shows a custom expanded Cast controller screen. onCreate inflates the view binding, fills the
 * header from a CastMetaData extra, then wires playback, artwork, caption, close and cast views to
 * the inherited uiMediaController, which keeps the bound views in step with remote playback. Every
 * view is reached through the nullable binding, so a view missing from the layout is simply left
 * unbound.
 */
package com.syvivo.ott.views

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.content.ContextCompat
import cast.metadata.CastMetaData
import cast.subtitles.SubtitleController
import com.syvivo.ott.databinding.ExpandedControlsBinding
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import resources.DrawableResources
import resources.LayoutResources
import dravoro.MediaMapper

class CastControlActivity : ExpandedControllerActivity() {

    /**
     * Null until onCreate inflates it, and every later access goes through safe calls.
     */
    private var binding: ExpandedControlsBinding? = null

    /**
     * Each forward or rewind press moves playback by 10 000 ms, which is 10 seconds.
     */
    private val seekIntervalMs = 10000L

    private fun bindControls() {

        val uiMediaController = uiMediaController

        binding?.playback?.seekBar?.let { seekBar ->
            uiMediaController.bindSeekBar(seekBar)
        }

        binding?.playback?.forwardButton?.let { forwardButton ->
            uiMediaController.bindViewToForward(forwardButton, seekIntervalMs)
        }

        binding?.playback?.rewindButton?.let { rewindButton ->
            uiMediaController.bindViewToRewind(rewindButton, seekIntervalMs)
        }

        binding?.playback?.positionText?.let { positionTextView ->
            uiMediaController.bindTextViewToStreamPosition(positionTextView, true)
        }

        // The artwork request asks for a 210 x 146 dp image, converted to pixels for this screen
        // and truncated to whole pixels. The placeholder drawable shows when no image is
        // available.
        binding?.metadata?.artwork?.let { artworkImageView ->
            val imageWidth = MediaMapper.factory.dpToPx(210f, this).toInt()
            val imageHeight = MediaMapper.factory.dpToPx(146f, this).toInt()
            // Arguments are image type, width and height
            val imageHints = ImageHints(4, imageWidth, imageHeight)

            uiMediaController.bindImageViewToImageOfCurrentItem(artworkImageView, imageHints, DrawableResources.placeholder)
        }

        // This copies the status text once, at bind time, and this line does not follow later
        // changes.
        binding?.metadata?.titleText?.let { titleTextView ->
            titleTextView.text = statusTextView.text.toString()
        }

        binding?.playback?.closedCaptionContainer?.let { captionContainer ->
            uiMediaController.bindViewToClosedCaption(captionContainer)
        }

        // The caption container also drives the subtitle controller, which updates the title text
        binding?.playback?.closedCaptionContainer?.let { closedCaptionView ->
            binding?.metadata?.titleText?.let {
                uiMediaController.bindViewToUIController(closedCaptionView,
                    SubtitleController(binding?.playback?.closedCaptionContainer!!, uiMediaController, this,
                        it)
                )
            }
        }

        val playIcon = ContextCompat.getDrawable(this, DrawableResources.playIcon)
        val pauseIcon = ContextCompat.getDrawable(this, DrawableResources.pauseIcon)
        // If either icon fails to resolve, the toggle stays unbound. pauseIcon also serves as the
        // stop drawable, progressView acts as the loading indicator, and false keeps the toggle
        // visible while loading.
        if (playIcon != null && pauseIcon != null) {
            binding?.playback?.playPauseToggle?.let { imageView ->
                uiMediaController.bindImageViewToPlayPauseToggle(
                    imageView, playIcon, pauseIcon,
                    pauseIcon, binding?.progressView, false)
            }
        }

        binding?.header?.closeButton?.setOnClickListener { finish() }

        binding?.header?.castButton?.let { castButton ->
            CastButtonFactory.setUpMediaRouteButton(this, castButton)
        }
    }

    private fun populateMetadata() {
        val extras = intent.extras
        if (extras != null && extras.containsKey("metaData")) {
            // The cast below throws ClassCastException if the stored extra is not a CastMetaData,
            // and a null value skips the header entirely.
            val dynamicMetaData = intent.getSerializableExtra("metaData")

            if (dynamicMetaData != null) {
                val metaData = dynamicMetaData as CastMetaData
                binding?.header?.titleText?.text = metaData.title
                binding?.header?.subtitleText?.text = metaData.subtitle
                populateList(metaData.body)
            }
        }
    }

    private fun populateList(items: ArrayList<String>?) {

        // Clearing first stops repeated calls from stacking rows, so null or empty input leaves an
        // empty container.
        binding?.header?.trackContainer?.removeAllViews()

        if (items == null || items.isEmpty()) {
            return
        }
        for (item in items) {
            val textView = LayoutInflater.from(this)
                .inflate(LayoutResources.textItem, null) as TextView
            textView.text = item
            binding?.header?.trackContainer?.addView(textView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ExpandedControlsBinding.inflate(layoutInflater)
        setContentView(binding!!.root)

        // The binding must be set before these calls because both read views through it.
        populateMetadata()
        bindControls()
    }
}
