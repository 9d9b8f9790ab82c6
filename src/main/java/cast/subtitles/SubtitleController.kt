/*
 * Supplies the subtitle button of a Cast UI. On each media status update it rebuilds the list of
 * text tracks from the remote media client, adds an "Off" entry at the front, takes the selection
 * from the active track IDs and shows or hides the button. A click opens a modal list popup
 * anchored to castDeviceLabel and backed by SubtitleListAdapter, with this controller as the
 * callback. Picking a row stores the track, emits "subTitleSelected" to React Native, then swaps
 * the text track among the remote active tracks. subtitleTracks and selectedTrack are shared by
 * the refresh path and the selection path.
 */
package cast.subtitles

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import com.syvivo.ott.MainApplication
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.media.uicontroller.UIController
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController
import java.util.Locale
import model.TrackVariantInfo
import resources.DrawableResources
import resources.LayoutResources
import dravoro.MediaMapper

/**
 * UI Controller that handles subtitle track selection and display.
 */
class SubtitleController(
    private val view: View,
    private val mediaController: UIMediaController,
    private val context: Context,
    private val castDeviceLabel: View
) : UIController(), SubtitleSelectionCallback {

    /**
     * Cleared and refilled in place on every refresh, with "Off" at index 0 whenever a text track
     * exists; setActiveTrack also uses it to tell which active IDs are subtitles.
     */
    private val subtitleTracks = ArrayList<TrackVariantInfo>()
    /**
     * Passed to each new adapter to decide which row starts checked.
     */
    private var selectedTrack: TrackVariantInfo? = null

    companion object {

        private fun onButtonClick(
            tracks: ArrayList<TrackVariantInfo>?,
            controller: SubtitleController,
            view: View
        ) {
            if (tracks == null) {
                return
            }
            // A new adapter and popup are built on every click, so the checked row matches
            // selectedTrack at that moment.
            controller.createTrackPopup(tracks, controller.castDeviceLabel).show()
        }
    }

    private fun sendSubtitleSelectedEvent() {
        try {
            // Inside the try, so a failure while mapping is caught as well as a failed emit.
            val trackMap = MediaMapper.toWritableMap(selectedTrack)
            // The React context comes from the app's MainApplication. A failed emit is logged and
            // swallowed, so the remote track change still proceeds.
            val reactContext = (context.applicationContext as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext
            reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("subTitleSelected", trackMap)
        } catch (e: Exception) {
            Log.e("ReactNative", "Caught Exception: ${e.message}")
        }
    }

    private fun refreshTracks() {
        // With no text tracks the list stays empty, so bindClickListener hides the button.
        subtitleTracks.clear()
        mediaController.getRemoteMediaClient()?.mediaStatus?.mediaInfo?.mediaTracks?.forEach {
            if (it.getType() == MediaTrack.TYPE_TEXT) {
                val trackInfo = toTrackInfo(it)
                subtitleTracks.add(trackInfo)
            }
        }
        if (subtitleTracks.isNotEmpty()) {
            val offTrackInfo = TrackVariantInfo()
            offTrackInfo.type = "TEXT"
            offTrackInfo.language = ""
            offTrackInfo.label = "Off"
            // Example: text tracks "en" and "fr" give the list [Off, English, French], of size 3.
            subtitleTracks.add(0, offTrackInfo)
        }

        // Set the currently selected track based on active track IDs
        val mediaClient = mediaController.getRemoteMediaClient()
        // With no active IDs, selectedTrack keeps its previous value. The text track among the
        // active IDs is selected; if none of them is a text track, selectedTrack becomes null.
        if (mediaClient?.mediaStatus?.activeTrackIds?.isNotEmpty() == true) {
            val activeTrackIds = mediaController.getRemoteMediaClient()?.mediaStatus?.activeTrackIds
            // find returns the first track, in list order, whose id is among the active IDs.
            selectedTrack = subtitleTracks.find {
                activeTrackIds?.contains(it.id) == true
            }
        }
        bindClickListener(subtitleTracks)
    }

    private fun bindClickListener(tracks: ArrayList<TrackVariantInfo>?) {
        // The button shows only when there is a choice. Example: one text track yields [Off,
        // track], of size 2, so the button is visible.
        when {
            tracks.isNullOrEmpty() -> view.visibility = View.GONE
            tracks.size == 1 && tracks[0].language.isNullOrEmpty() -> view.visibility = View.GONE
            else -> view.visibility = View.VISIBLE
        }

        // The lambda holds the same list instance, so later refreshes change what the next click
        // shows.
        view.setOnClickListener { onButtonClick(tracks, this, it) }
    }

    private fun getLanguageName(languageCode: String?): String {
        if (languageCode.isNullOrEmpty()) return ""
        val locale = Locale(languageCode)
        // The name is given in the language itself, so "es" gives "español".
        return locale.getDisplayLanguage(locale)
    }

    private fun trackTypeName(type: Int): String {
        return when (type) {
            MediaTrack.TYPE_VIDEO -> "VIDEO"
            MediaTrack.TYPE_AUDIO -> "AUDIO"
            MediaTrack.TYPE_TEXT -> "TEXT"
            else -> "UNKNOWN"
        }
    }

    private fun createPopup(adapter: ListAdapter, view: View): ListPopupWindow {
        val popup = ListPopupWindow(context)
        popup.setAdapter(adapter)
        // The width is that of the widest row, measured before the popup is shown.
        popup.width = measureContentWidth(context, adapter)
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.isModal = true
        popup.anchorView = view
        popup.promptPosition = ListPopupWindow.POSITION_PROMPT_ABOVE
        popup.horizontalOffset = 0
        popup.verticalOffset = 0
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, DrawableResources.popupBackground))
        return popup
    }

    private fun createTrackPopup(tracks: List<TrackVariantInfo>, view: View): ListPopupWindow {
        val adapter = SubtitleListAdapter(context, LayoutResources.subtitleListItem, tracks, selectedTrack, this)
        return createPopup(adapter, view)
    }

    private fun measureContentWidth(context: Context, listAdapter: ListAdapter): Int {
        val mMeasureParent = FrameLayout(context)
        var itemView: View? = null
        var itemType = 0
        // UNSPECIFIED specs let each row report its natural width instead of a width set by a
        // parent.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val count = listAdapter.count
        var maxWidth = 0
        var i = 0
        while (i < count) {
            val positionType = listAdapter.getItemViewType(i)
            // A row view is reused only between rows of the same view type. A change of type drops
            // it, so getView inflates a fresh one.
            if (positionType != itemType) {
                itemType = positionType
                itemView = null
            }
            itemView = listAdapter.getView(i, itemView, mMeasureParent)
            itemView!!.measure(widthMeasureSpec, heightMeasureSpec)
            val itemWidth = itemView.measuredWidth
            if (itemWidth > maxWidth) {
                maxWidth = itemWidth
            }
            i++
        }

        // Example: rows measuring 120, 200 and 150 px give 200. An empty adapter gives 0.
        return maxWidth
    }

    /**
     * A null track leaves the receiver unchanged. The active tracks that are not subtitles (such
     * as the audio track) stay active; an id of -1 adds no subtitle, otherwise this track is added.
     */
    private fun setActiveTrack(trackInfo: TrackVariantInfo?) {
        if (trackInfo == null) return

        // Example: active [1 audio, 5 text] and a pick of track 7 first filter to [1], then add 7,
        // giving [1, 7].
        val activeTrackIds = mediaController.getRemoteMediaClient()?.mediaStatus?.activeTrackIds
            ?.filter { id -> subtitleTracks.none { it.id == id } }.orEmpty().toMutableList()

        // Add the selected track ID if valid
        val selectedTrackId = trackInfo.id
        if (selectedTrackId != -1L) activeTrackIds.add(selectedTrackId)

        // Set active tracks on the remote media client
        mediaController.getRemoteMediaClient()?.setActiveMediaTracks(activeTrackIds.toLongArray())

        mediaController.getRemoteMediaClient()?.mediaInfo
    }

    override fun onMediaStatusUpdated() {
        // Each status update rebuilds the list and the button's visibility.
        refreshTracks()
    }

    override fun select(selectedTrack: TrackVariantInfo?) {
        // The selection is stored before the event is emitted, so the event carries the new track.
        // The remote change is requested last.
        this.selectedTrack = selectedTrack
        sendSubtitleSelectedEvent()
        setActiveTrack(selectedTrack)
    }

    // Convert MediaTrack to a generic TrackInfo object for subtitle display
    private fun toTrackInfo(mediaTrack: MediaTrack): TrackVariantInfo {
        val trackInfo = TrackVariantInfo()
        trackInfo.type = trackTypeName(mediaTrack.getType())
        trackInfo.language = mediaTrack.getLanguage()
        // The label comes from the language code, so tracks with the same language get the same
        // label.
        trackInfo.label = getLanguageName(mediaTrack.getLanguage())
        trackInfo.id = mediaTrack.getId()
        return trackInfo
    }


}
