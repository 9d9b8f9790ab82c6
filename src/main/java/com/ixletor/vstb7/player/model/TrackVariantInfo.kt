package com.ixletor.vstb7.player.model

import com.ixletor.vstb7.player.AudioTrackRole

data class TrackVariantInfo(
    /**
     * Identifier used by the player to distinguish between renditions of the same track type.
    For M3U8, this can be Variant ID
    For DASH, Adaptation set id
    For Smooth, Rendition ID
    For Progressive media, stream information (audio: language, codec)
     */
    val id: String,
    /**
     * Kind of the track.
     */
    val type: Type,
    /**
     * ISO 639-1 language code.
     */
    val languageCode: String,
    /**
     * Mime-type of audio,subs or video
     */
    val mimeType: String,
    /**
     * Bitrate for the individual stream, in bits per second, or -1 if unknown.
     */
    val bitRate: Int,
    /**
     * The number of audio channels, or -1 if not known.
     */
    val channelCount: Int,
    /**
     * Codecs of the format as described in RFC 6381#3.
     */
    val codecs: String,
    /**
     * The sample rate in Hertz, or -1 if not known.
     */
    val sampleRate: Int,
    /**
     * The width of the video in pixels, or -1 if not known.
     */
    val width: Int,
    /**
     * The height of the video in pixels, or -1 if not known.
     */
    val height: Int,
    /**
     * ISO 639-2 language code.
     */
    val iso3LanguageCode: String,
    /**
     * Roles of the track.
     */
    val roles: List<AudioTrackRole> = emptyList()

) {
    /**
     * UNKNOWN is what a Builder produces when type() is never called.
     */
    enum class Type {
        VIDEO,
        AUDIO,
        TEXT,
        UNKNOWN
    }

    /**
     * String fields are quoted so empty values print as '' and stay visible, which tells NONE
     * apart from UNKNOWN in logs.
     */
    override fun toString(): String {
        return "TrackVariantInfo(id='$id', type=$type, languageCode='$languageCode', mimeType='$mimeType', " +
            "bitRate=$bitRate, channelCount=$channelCount, codecs='$codecs', sampleRate=$sampleRate, " +
            "width=$width, height=$height, iso3LanguageCode='$iso3LanguageCode', roles=$roles)"
    }

    /**
     * Unset numeric fields stay -1 and unset strings stay empty, matching the not-known convention
     * above, so build() with no setter calls gives an object equal to NONE.
     */
    class Builder {
        private var type: Type = Type.UNKNOWN
        private var languageCode: String = ""
        private var mimeType: String = ""
        private var id: String = ""
        private var bitRate: Int = -1
        private var channelCount: Int = -1
        private var codecs: String = ""
        private var sampleRate: Int = -1
        private var width: Int = -1
        private var height: Int = -1
        private var iso3LanguageCode: String = ""
        private var roles: List<AudioTrackRole> = emptyList()

        fun bitRate(value: Int): Builder {
            this.bitRate = value
            return this
        }

        /**
         * Each call makes a new instance from the current settings, so one builder can be changed
         * and built again.
         */
        fun build(): TrackVariantInfo = TrackVariantInfo(
            id = this.id,
            type = this.type,
            languageCode = this.languageCode,
            mimeType = this.mimeType,
            bitRate = this.bitRate,
            channelCount = this.channelCount,
            codecs = this.codecs,
            sampleRate = this.sampleRate,
            width = this.width,
            height = this.height,
            iso3LanguageCode = this.iso3LanguageCode,
            roles = this.roles
        )

        fun channelCount(value: Int): Builder {
            this.channelCount = value
            return this
        }

        fun codecs(value: String): Builder {
            this.codecs = value
            return this
        }

        fun height(height: Int): Builder {
            this.height = height
            return this
        }

        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun iso3LanguageCode(iso3LanguageCode: String): Builder {
            this.iso3LanguageCode = iso3LanguageCode
            return this
        }

        fun languageCode(languageCode: String): Builder {
            this.languageCode = languageCode
            return this
        }

        fun mimeType(mimeType: String): Builder {
            this.mimeType = mimeType
            return this
        }

        /**
         * The list is kept by reference, so a mutable list changed after build() also changes the
         * built object's roles.
         */
        fun roles(roles: List<AudioTrackRole>): Builder {
            this.roles = roles
            return this
        }

        fun sampleRate(value: Int): Builder {
            this.sampleRate = value
            return this
        }

        fun type(type: Type): Builder {
            this.type = type
            return this
        }

        fun width(width: Int): Builder {
            this.width = width
            return this
        }
    }

    companion object {
        /**
         * Placeholder instance for an unknown track variant.
         */
        @JvmStatic
        val UNKNOWN = TrackVariantInfo(
            id = "UNKNOWN",
            type = Type.UNKNOWN,
            languageCode = "UNKNOWN",
            mimeType = "UNKNOWN",
            bitRate = -1,
            channelCount = -1,
            codecs = "UNKNOWN",
            sampleRate = -1,
            width = -1,
            height = -1,
            iso3LanguageCode = "UNKNOWN",
            roles = emptyList()
        )

        /**
         * Empty-string counterpart of UNKNOWN: both have type UNKNOWN, -1 numbers and no roles, so
         * they differ only in the string fields and equals tells them apart.
         */
        @JvmStatic
        val NONE = TrackVariantInfo(
            id = "",
            type = Type.UNKNOWN,
            languageCode = "",
            mimeType = "",
            bitRate = -1,
            channelCount = -1,
            codecs = "",
            sampleRate = -1,
            width = -1,
            height = -1,
            iso3LanguageCode = "",
            roles = emptyList()
        )

        /**
         * Like textBuilder and videoBuilder, this presets only the type, and a later type() call
         * replaces it.
         */
        fun audioBuilder(): Builder {
            return Builder().apply {
                type(Type.AUDIO)
            }
        }

        fun textBuilder(): Builder {
            return Builder().apply {
                type(Type.TEXT)
            }
        }

        fun videoBuilder(): Builder {
            return Builder().apply {
                type(Type.VIDEO)
            }
        }
    }
}
