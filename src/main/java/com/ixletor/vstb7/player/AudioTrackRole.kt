package com.ixletor.vstb7.player

/**
 * Specifies the role of an audio track.
 *
 * @property roleFlag An integer value representing the audio track role.
 */
enum class AudioTrackRole (val roleFlag: Int){
    /**
     * Represents no role associated with the track.
     */
    NONE(0),

    /**
     * Represents main content track role.
     */
    MAIN(1),

    /**
     * Represents a track with information about the video in the language of the content.
     */
    DESCRIBES_VIDEO(512);

    companion object {
        // returns every role whose flag is set in the given bit mask
        fun fromRoleFlags(roleFlags: Int) : List<AudioTrackRole> {
            val audioTrackRoles = mutableListOf<AudioTrackRole>()
            for(role in values()){
                // NONE's flag is 0, so it is never returned, and a mask of 0 yields an empty list.
                // Example: 513 (1 + 512) gives [MAIN, DESCRIBES_VIDEO].
                if (role.roleFlag and roleFlags != 0){
                    audioTrackRoles.add(role)
                }
            }
            return audioTrackRoles
        }
    }
}
