/*
 * Converts between React Native bridge values and the app's media types: a ReadableMap becomes a
 * CastMetaData and a TrackVariantInfo2 becomes a WritableMap. It also turns dp into pixels. All
 * are companion functions that keep no state.
 */
package dravoro

import ad.CastMetaData
import ad.TrackVariantInfo2
import android.content.Context
import android.util.TypedValue
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class MediaMapper {

    companion object factory {

        /**
         * Multiplies by the screen density from the context's display metrics, so at density 2,
         * 8dp gives 16px.
         */
        fun dpToPx(dp: Float, context: Context): Float {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.resources.displayMetrics
            )
        }

        fun parseVideoInfo(videoInfoJson: ReadableMap?): CastMetaData {
            val castMetaData = CastMetaData()

            // A null map returns the newly built CastMetaData with nothing set on it.
            if (videoInfoJson != null) {
                if (videoInfoJson.getArray("ratings") != null) {
                    castMetaData.ratings =
                        videoInfoJson.getArray("ratings")?.toArrayList() as ArrayList<String>
                }

                castMetaData.metaData = videoInfoJson.getString("metaData")
                castMetaData.title = videoInfoJson.getString("title")

                if (videoInfoJson.getArray("videoQualityList") != null) {
                    castMetaData.videoQualityList = videoInfoJson.getArray("videoQualityList")?.toArrayList() as ArrayList<String>
                }
            }

            return castMetaData
        }

        /**
         * A null track still gives a map with all three keys, each holding null.
         */
        fun toWritableMap(language: TrackVariantInfo2?): WritableMap {
            val map = Arguments.createMap()
            map.putString("languageCode", language?.languageCode)
            map.putString("displayName", language?.displayName)
            map.putString("type", language?.type)
            return map
        }
    }
}
