/*
 * Converts Promo objects to and from JSON objects keyed by contentId, catalogType, duration,
 * start, end, skippable and skipOffset. fromJson reads keys in any order into local variables and
 * records in a bit mask which of the two defaulted keys appeared. It then builds a Promo either
 * with the plain constructor or through a reflected constructor that applies Kotlin parameter
 * defaults. toJson writes every property back under the same keys. The cached constructor is the
 * only state kept between calls.
 */
package com.ixletor.vstb7.player.promo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util as JsonUtil

class PromoJsonAdapter(moshi: Moshi) : JsonAdapter<Promo>() {
    /**
     * Index order here must match the branches of the when in fromJson: index 0 is contentId and
     * index 6 is skipOffset.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contentId", "catalogType", "duration", "start", "end", "skippable", "skipOffset")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "id")

     private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.javaPrimitiveType!!, emptySet(), "durationMs")

     private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(), "isSkippable")

     @Volatile
     private var constructorRef: Constructor<Promo>? = null

     override fun toString(): String = StringBuilder(27).append("GeneratedJsonAdapter(").append("Promo").append(')').toString()

     override fun fromJson(reader: JsonReader): Promo {
         reader.beginObject()

         var id: String? = null
         var type: String? = null
         var durationMs: Double? = null
         var startTimeOffsetMs: Double? = null
         var endTimeOffsetMs: Double? = null
         // Only the two parameters with defaults start non-null; the five required ones stay null
         // until read, so an absent key can be detected after the loop.
         var isSkippable: Boolean? = false
         var skipOffsetMs: Double? = 0.0

         // All bits start set; bit 5 (0x20) stands for skippable and bit 6 (0x40) for skipOffset,
         // and reading either key clears its bit.
         var mask0 = -1
         while (reader.hasNext()) {
             // selectName gives the index of the key in options, or -1 for an unknown key, whose
             // name and value are then skipped.
             when (reader.selectName(options)) {
                 -1 -> {
                     reader.skipName()
                     reader.skipValue()
                 }
                 0 -> {
                     // An explicit JSON null fails here with unexpectedNull, while an absent key
                     // fails after the loop with missingProperty.
                     id = stringAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("id", "contentId", reader)
                 }
                 1 -> {
                     type = stringAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("type", "catalogType", reader)
                 }
                 2 -> {
                     durationMs = doubleAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("durationMs", "duration", reader)
                 }
                 3 -> {
                     startTimeOffsetMs = doubleAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("startTimeOffsetMs", "start", reader)
                 }
                 4 -> {
                     endTimeOffsetMs = doubleAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("endTimeOffsetMs", "end", reader)
                 }
                 5 -> {
                     isSkippable = booleanAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("isSkippable", "skippable", reader)
                     mask0 = mask0 and 0x00000020.inv()
                 }
                 6 -> {
                     skipOffsetMs = doubleAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("skipOffsetMs", "skipOffset", reader)
                     mask0 = mask0 and 0x00000040.inv()
                 }
             }
         }
         reader.endObject()

         // With both defaulted keys present, -1 with bits 5 and 6 cleared equals 0xffffff9f, so
         // the plain constructor runs; JSON lacking skipOffset leaves bit 6 set, the mask differs,
         // and the reflective path is taken.
         return if (mask0 == 0xffffff9f.toInt()) {
             // All parameters with defaults are non-null, we can call the default constructor.
             Promo(
                 id ?: throw JsonUtil.missingProperty("id", "contentId", reader),
                 type ?: throw JsonUtil.missingProperty("type", "catalogType", reader),
                 durationMs ?: throw JsonUtil.missingProperty("durationMs", "duration", reader),
                 startTimeOffsetMs ?: throw JsonUtil.missingProperty("startTimeOffsetMs", "start", reader),
                 endTimeOffsetMs ?: throw JsonUtil.missingProperty("endTimeOffsetMs", "end", reader),
                 isSkippable!!,
                 skipOffsetMs!!
             )
         } else {
             // We have to use the constructor and the mask argument.
             @Suppress("UNCHECKED_CAST")
             val localConstructor: Constructor<Promo> = this.constructorRef ?:
                 Promo::class.java.getDeclaredConstructor(String::class.java, String::class.java, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, JsonUtil.DEFAULT_CONSTRUCTOR_MARKER)
                     .also { this.constructorRef = it }
             // The mask argument tells the constructor which parameters take their declared
             // defaults: with bit 6 still set, skipOffsetMs becomes -1.0. The trailing null fills
             // the marker parameter.
             localConstructor.newInstance(
                 id ?: throw JsonUtil.missingProperty("id", "contentId", reader),
                 type ?: throw JsonUtil.missingProperty("type", "catalogType", reader),
                 durationMs ?: throw JsonUtil.missingProperty("durationMs", "duration", reader),
                 startTimeOffsetMs ?: throw JsonUtil.missingProperty("startTimeOffsetMs", "start", reader),
                 endTimeOffsetMs ?: throw JsonUtil.missingProperty("endTimeOffsetMs", "end", reader),
                 isSkippable,
                 skipOffsetMs,
                 mask0,
                 null
             )
         }
     }

     override fun toJson(
         writer: JsonWriter,
         value: Promo?
     ) {
         // This adapter cannot write a null Promo; wrapping it with nullSafe() makes it emit JSON
         // null instead.
         if (value == null) {
             throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
         }
         // All seven keys are always written, including skippable and skipOffset when they hold
         // their default values.
         writer.beginObject()
         writer.name("contentId")
         stringAdapter.toJson(writer, value.id)

         writer.name("catalogType")
         stringAdapter.toJson(writer, value.type)

         writer.name("duration")
         doubleAdapter.toJson(writer, value.durationMs)

         writer.name("start")
         doubleAdapter.toJson(writer, value.startTimeOffsetMs)

         writer.name("end")
         doubleAdapter.toJson(writer, value.endTimeOffsetMs)

         writer.name("skippable")
         booleanAdapter.toJson(writer, value.isSkippable)

         writer.name("skipOffset")
         doubleAdapter.toJson(writer, value.skipOffsetMs)

         writer.endObject()
     }
 }
