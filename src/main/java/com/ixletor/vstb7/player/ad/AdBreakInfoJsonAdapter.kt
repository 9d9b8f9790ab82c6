/*
 * Converts AdBreakInfo to and from JSON objects with Moshi, handing each property to a per-type
 * adapter built once in the constructor. fromJson accepts names in any order and records in a bit
 * mask which defaulted properties appeared. It then builds the object with the primary constructor
 * when all of them appeared, and otherwise with Kotlin's defaults constructor, which it finds by
 * reflection and caches. toJson writes all eight properties in a fixed order. A required property
 * that is missing or null raises Moshi's JSON errors.
 */
package com.ixletor.vstb7.player.ad

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class AdBreakInfoJsonAdapter(moshi: Moshi) : JsonAdapter<AdBreakInfo>() {

  /**
   * The position of each name here is the index selectName returns, so the when branches 0 to 7
   * depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "adBreakID",
      "contentTimePosition",
      "adSequencePosition",
      "adBreakStartTimeOffsetMs",
      "remainingTimeMs",
      "durationMs",
      "totalAds",
      "adBreakIndex")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "adBreakID")

  private val adContentTimePositionAdapter: JsonAdapter<AdContentTimePosition> =
      moshi.adapter(AdContentTimePosition::class.java, emptySet(), "contentTimePosition")

  /**
   * Reused for adSequencePosition, totalAds and adBreakIndex.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "adSequencePosition")

  /**
   * Reused for all three Double properties.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "adBreakStartTimeOffsetMs")

  @Volatile
  private var constructorRef: Constructor<AdBreakInfo>? = null

  override fun fromJson(reader: JsonReader): AdBreakInfo {
    var adBreakID: String? = null
    var contentTimePosition: AdContentTimePosition? = null
    var adSequencePosition: Int? = null
    // These placeholders are never used as values: if a name is absent, its mask bit stays set and
    // the defaults constructor substitutes the declared default instead.
    var adBreakStartTimeOffsetMs: Double? = 0.0
    var remainingTimeMs: Double? = 0.0
    var durationMs: Double? = 0.0
    var totalAds: Int? = null
    var adBreakIndex: Int? = 0
    // Bit n stands for constructor parameter n, and a set bit means use the default. Only
    // parameters 3, 4, 5 and 7 have defaults, so only their branches clear a bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index into options, or -1 for a name not listed there.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws here at once, while a name that never appears is reported
          // after the loop. A repeated name overwrites the earlier value.
          adBreakID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adBreakID",
              "adBreakID", reader)
        }
        1 -> {
          contentTimePosition = adContentTimePositionAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("contentTimePosition", "contentTimePosition", reader)
        }
        2 -> {
          adSequencePosition = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("adSequencePosition", "adSequencePosition", reader)
        }
        3 -> {
          adBreakStartTimeOffsetMs = doubleAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("adBreakStartTimeOffsetMs", "adBreakStartTimeOffsetMs", reader)
          // Clears bit 3 (0x8), marking adBreakStartTimeOffsetMs as supplied.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          remainingTimeMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "remainingTimeMs", "remainingTimeMs", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          durationMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationMs",
              "durationMs", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          totalAds = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalAds",
              "totalAds", reader)
        }
        7 -> {
          adBreakIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adBreakIndex",
              "adBreakIndex", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffff47 has exactly bits 3, 4, 5 and 7 cleared, which happens only when all four
    // defaulted names were read; the plain constructor is then enough and no reflection is needed.
    if (mask0 == 0xffffff47.toInt()) {
      // All parameters except the defaults provided to the constructor are non-null. If the types
      // change, this constructor call needs to change.
      return AdBreakInfo(
          adBreakID = adBreakID ?: throw Util.missingProperty("adBreakID", "adBreakID", reader),
          contentTimePosition = contentTimePosition ?: throw
              Util.missingProperty("contentTimePosition", "contentTimePosition", reader),
          adSequencePosition = adSequencePosition ?: throw
              Util.missingProperty("adSequencePosition", "adSequencePosition", reader),
          adBreakStartTimeOffsetMs = adBreakStartTimeOffsetMs!!,
          remainingTimeMs = remainingTimeMs!!,
          durationMs = durationMs!!,
          totalAds = totalAds ?: throw Util.missingProperty("totalAds", "totalAds", reader),
          adBreakIndex = adBreakIndex!!)
    } else {
      // Kotlin's defaults constructor takes the eight properties followed by the Int mask and a
      // marker parameter.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AdBreakInfo>? = this.constructorRef
          ?:
              AdBreakInfo::class.java.getDeclaredConstructor(
              String::class.java,
              AdContentTimePosition::class.java,
              Int::class.javaPrimitiveType,
              Double::class.javaPrimitiveType,
              Double::class.javaPrimitiveType,
              Double::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it}
      // Example: JSON without durationMs leaves mask0 at 0xffffff67, so bit 5 is still set and
      // durationMs becomes -1.0, while the values that were read are kept. Missing required
      // properties still throw before the call.
      return localConstructor!!.newInstance(
          adBreakID ?: throw Util.missingProperty("adBreakID", "adBreakID", reader),
          contentTimePosition ?: throw Util.missingProperty("contentTimePosition",
              "contentTimePosition", reader),
          adSequencePosition ?: throw Util.missingProperty("adSequencePosition",
              "adSequencePosition", reader),
          adBreakStartTimeOffsetMs,
          remainingTimeMs,
          durationMs,
          totalAds ?: throw Util.missingProperty("totalAds", "totalAds", reader),
          adBreakIndex,
          mask0,
          null)
    }
  }

  /**
   * Writes every property, including ones still at their defaults, so the output always contains
   * all eight names. Writing a null value requires nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: AdBreakInfo?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("adBreakID")
    stringAdapter.toJson(writer, value.adBreakID)
    writer.name("contentTimePosition")
    adContentTimePositionAdapter.toJson(writer, value.contentTimePosition)
    writer.name("adSequencePosition")
    intAdapter.toJson(writer, value.adSequencePosition)
    writer.name("adBreakStartTimeOffsetMs")
    doubleAdapter.toJson(writer, value.adBreakStartTimeOffsetMs)
    writer.name("remainingTimeMs")
    doubleAdapter.toJson(writer, value.remainingTimeMs)
    writer.name("durationMs")
    doubleAdapter.toJson(writer, value.durationMs)
    writer.name("totalAds")
    intAdapter.toJson(writer, value.totalAds)
    writer.name("adBreakIndex")
    intAdapter.toJson(writer, value.adBreakIndex)
    writer.endObject()
  }

  /**
   * The StringBuilder capacity of 33 equals the length of the resulting string.
   */
  override fun toString(): String {
    return StringBuilder(33).append("GeneratedJsonAdapter(").append("AdBreakInfo").append(')').toString()
  }
}
