package com.ixletor.vstb7.player.triton.internal.sbm.model

/**
 * Standard Metadata ID used to describe individual attributes of a CuePoint event
 * triggered from triton.
 *
 *
 * The following is applicable only if received as a sibling of a StreamMetadataEventType.ADVERTISEMENT field.
 *
 */
interface CuePointMetadataID {

    /**
     * Several keys share one wire string: AD_DISPLAY_TITLE, SWEEPER_DISPLAY_TITLE and
     * TRACK_DISPLAY_TITLE are all "cue_title", and the three DISPLAY_DURATION keys are all
     * "cue_time_duration". A parameters map alone cannot tell an ad title from a track title, so
     * the sibling event type decides which meaning applies. Editing one of these values changes
     * only that constant, and the keys would stop naming the same field. SWEEPER_TYPE values are
     * lowercase single words, with "stationid" written without a separator. These are const vals,
     * so callers inline the strings at compile time and must be rebuilt after a value changes.
     */
    companion object {
        /** [Ad] identifier . required metadata  */
        const val AD_ID: String = "ad_id"

        /** [Ad] Title to display in the player.  */
        const val AD_DISPLAY_TITLE: String = "cue_title"

        /** [Ad] Duration in milliseconds of the Ad to be used when scheduling the cuepoints  */
        const val AD_DISPLAY_DURATION: String = "cue_time_duration"

        /** [Ad] URL used by a subsequent VAST manager for resolving the actual [Ad]  */
        const val AD_VAST_DOCUMENT_URL: String = "ad_vast_url"

        /** [Ad] VAST document  */
        const val AD_VAST_DOCUMENT: String = "ad_vast"

        /** [Ad] Type representing content  */
        const val AD_TYPE: String = "ad_type"




        /** [Sweeper] identifier . required metadata  */
        const val SWEEPER_ID: String = "sweeper_id"


        // supported cue types  //
        // one of: [SWEEPER_TYPE_VALUE_SWEEPER, SWEEPER_TYPE_VALUE_BUMPER, SWEEPER_TYPE_VALUE_JINGLE, SWEEPER_TYPE_VALUE_LINER, SWEEPER_TYPE_VALUE_PROMO, SWEEPER_TYPE_VALUE_STATION_ID]
        /** [Sweeper] sweeper type . required metadata  */
        const val SWEEPER_TYPE: String = "sweeper_type"

        /** [Sweeper] sweeper type value . recognized value  */
        const val SWEEPER_TYPE_VALUE_SWEEPER: String = "sweeper"

        /** [Sweeper] bumper type value . recognized value  */
        const val SWEEPER_TYPE_VALUE_BUMPER: String = "bumper"

        /** [Sweeper] jingle type value . recognized value  */
        const val SWEEPER_TYPE_VALUE_JINGLE: String = "jingle"

        /** [Sweeper] liner type value . recognized value  */
        const val SWEEPER_TYPE_VALUE_LINER: String = "liner"

        /** [Sweeper] promo type value . recognized value  */
        const val SWEEPER_TYPE_VALUE_PROMO: String = "promo"

        /** [Sweeper] stationid type value . recognized value  */
        const val SWEEPER_TYPE_VALUE_STATION_ID: String = "stationid"


        /** [Sweeper] Title to display in the player.  */
        const val SWEEPER_DISPLAY_TITLE: String = "cue_title"

        /** [Sweeper] Duration in milliseconds of the Sweeper to be used when scheduling the cuepoints  */
        const val SWEEPER_DISPLAY_DURATION: String = "cue_time_duration"



        // Frequently occurring
        const val TRACK_ID: String = "track_id"

        /** Title to display in the player.  */
        const val TRACK_DISPLAY_TITLE: String = "cue_title"

        /** Duration in milliseconds of the track to be used when scheduling the cuepoints  */
        const val TRACK_DISPLAY_DURATION: String = "cue_time_duration"

        /** Metadata value representing the name of the artist of the track eg: Mark Ronson  */
        const val TRACK_ARTIST_NAME: String = "track_artist_name"

        /** Metadata value representing the album name the track belongs to eg: uptown special  */
        const val TRACK_ALBUM_NAME: String = "track_album_name"

        /** Metadata value representing the URL to the track's cover image  */
        const val TRACK_COVER_URL: String = "track_cover_url"




        /** Metadata value representing the album's publisher  */
        const val TRACK_ALBUM_PUBLISHER: String = "track_album_publisher"

        /** Metadata value representing the album production year  */
        const val TRACK_ALBUM_YEAR: String = "track_album_year"

        /**
         * Metadata value representing the track's genre
         */
        const val TRACK_GENRE: String = "track_genre"



    }
}
