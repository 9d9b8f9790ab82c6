/*
 * Reads and writes Avail as a JSON object through Moshi, handing each value to a typed adapter and
 * skipping unknown keys. fromJson clears one bit of mask0 per key it finds. If all seven keys were
 * seen, it calls the primary constructor; otherwise it calls Kotlin's default-argument
 * constructor, which is found by reflection and cached in constructorRef. toJson writes all seven
 * names in declaration order.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

class AvailJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Avail>() {
  /**
   * Key order fixes the indexes selectName returns, which the when branches below match on, so
   * reorder both together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("availId", "startTime",
      "startTimeInSeconds", "availProgramDateTime", "duration", "durationInSeconds", "ads")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "availId")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(),
      "startTimeInSeconds")

  private val nullableArrayOfAdAdapter: JsonAdapter<Array<Ad>?> = moshi.adapter(Types.arrayOf(Ad::class.java),
      emptySet(), "ads")

  /**
   * Cached default-argument constructor; volatile so a lookup made on one thread is visible to
   * others, though two concurrent first calls may each perform it.
   */
  @Volatile
  private var constructorRef: Constructor<Avail>? = null

  /**
   * Capacity 27 is the exact length of GeneratedJsonAdapter(Avail): 21 + 5 + 1.
   */
  override fun toString(): String = buildString(27) {
    append("GeneratedJsonAdapter(").append("Avail").append(')') }

  override fun fromJson(reader: JsonReader): Avail {
    var availId: String? = null
    var startTime: String? = null
    var startTimeInSeconds: Double? = null
    var availProgramDateTime: String? = null
    var duration: String? = null
    var durationInSeconds: Double? = null
    var ads: Array<Ad>? = null
    // Every bit starts set; each key read clears its own bit, availId bit 0 through ads bit 6, so
    // any set low bit marks a key missing from the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // selectName gave -1 for an unrecognised key, so both its name and its whole value are
          // skipped.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null still clears the bit, so null is passed as a given value rather
          // than a default.
          availId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFE.toInt()
        }
        1 -> {
          startTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFD.toInt()
        }
        2 -> {
          startTimeInSeconds = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
          availProgramDateTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFF7.toInt()
        }
        4 -> {
          duration = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFEF.toInt()
        }
        5 -> {
          durationInSeconds = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFDF.toInt()
        }
        6 -> {
          ads = nullableArrayOfAdAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFBF.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 means bits 0 to 6 are all clear. Example: JSON lacking only ads leaves mask0 at
    // 0xffffffc0, so the reflective branch runs.
    return if (mask0 == 0xffffff80.toInt()) {
      Avail(
          availId = availId,
          startTime = startTime,
          startTimeInSeconds = startTimeInSeconds,
          availProgramDateTime = availProgramDateTime,
          duration = duration,
          durationInSeconds = durationInSeconds,
          ads = ads
      )
    } else {
      // The synthetic constructor takes the seven values, then the int mask and a marker; each set
      // mask bit makes it use that parameter's default.
      val localConstructor: Constructor<Avail> = this.constructorRef ?:
          Avail::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              Double::class.javaObjectType, String::class.java, String::class.java, Double::class.javaObjectType,
              Array<Ad>::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
      localConstructor.newInstance(
          availId,
          startTime,
          startTimeInSeconds,
          availProgramDateTime,
          duration,
          durationInSeconds,
          ads,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Avail?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names are written even for null values; whether a name with a null value appears depends on
    // the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("availId")
    nullableStringAdapter.toJson(writer, value_.availId)
    writer.name("startTime")
    nullableStringAdapter.toJson(writer, value_.startTime)
    writer.name("startTimeInSeconds")
    nullableDoubleAdapter.toJson(writer, value_.startTimeInSeconds)
    writer.name("availProgramDateTime")
    nullableStringAdapter.toJson(writer, value_.availProgramDateTime)
    writer.name("duration")
    nullableStringAdapter.toJson(writer, value_.duration)
    writer.name("durationInSeconds")
    nullableDoubleAdapter.toJson(writer, value_.durationInSeconds)
    writer.name("ads")
    nullableArrayOfAdAdapter.toJson(writer, value_.ads)
    writer.endObject()
  }
}
