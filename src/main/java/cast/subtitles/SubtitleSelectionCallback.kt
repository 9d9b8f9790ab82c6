package cast.subtitles

import model.TrackVariantInfo

/**
 * Callback interface for subtitle selection events.
 */
interface SubtitleSelectionCallback {
    /**
     * The shown adapter always passes the clicked track; the nullable type lets other callers
     * report no selection.
     */
    fun select(selectedTrack: TrackVariantInfo?)
}
