/*
 * Converts between heartbeat JSON and HeartbeatResponse using Moshi. fromJson reads the object
 * once. It matches each name against options, decodes the value with one of the per-type adapters
 * shared across properties, and clears that property's bit in a presence mask. If every property
 * was seen, it calls the constructor directly. Otherwise it passes the mask to the defaults
 * constructor, which is found by reflection once and cached in constructorRef, so absent
 * properties take their declared defaults.
 */
package com.ixletor.vstb7.heartbeat.model

import com.ixletor.vstb7.player.event.BlackoutAction
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST")
public class HeartbeatResponseJsonAdapter(moshi: Moshi) : JsonAdapter<HeartbeatResponse>() {
  /**
   * The index selectName returns is the position of the name in this list, and fromJson clears the
   * mask bit with the same index. Inserting or reordering a name therefore means changing both the
   * when branches and the hex constants. Some JSON names differ from the property names, such as
   * pgmId for programId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("heartbeatToken",
      "blackoutUrl", "blackoutAction", "liveStartTime", "liveEndTime", "pgmId", "pgmStartTime",
      "pgmEndTime", "pgmBlackout", "livePlaybackMode", "heartbeatAction", "live360Enabled",
      "live360StartTime", "live360EndTime", "live360ContentId", "custom")

  /**
   * One instance handles all ten String properties. Its nullable type lets a JSON null decode to
   * null instead of failing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "heartbeatToken")

  private val nullableBlackoutActionAdapter: JsonAdapter<BlackoutAction?> =
      moshi.adapter(BlackoutAction::class.java, emptySet(), "blackoutAction")

  /**
   * Shared by pgmBlackout and live360Enabled. javaObjectType asks for the boxed Boolean so that
   * null can be carried.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "programBlackout")

  private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
      moshi.adapter(PlaybackMode::class.java, emptySet(), "livePlaybackMode")

  private val nullableHeartbeatActionAdapter: JsonAdapter<HeartbeatAction?> =
      moshi.adapter(HeartbeatAction::class.java, emptySet(), "heartbeatAction")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Any::class.java), emptySet(), "custom")

  @Volatile
  private var constructorRef: Constructor<HeartbeatResponse>? = null

  override fun fromJson(reader: JsonReader): HeartbeatResponse {
    var heartbeatToken: String? = null
    var blackoutUrl: String? = null
    var blackoutAction: BlackoutAction? = null
    var liveStartTime: String? = null
    var liveEndTime: String? = null
    var programId: String? = null
    var programStartTime: String? = null
    var programEndTime: String? = null
    var programBlackout: Boolean? = null
    var livePlaybackMode: PlaybackMode? = null
    var heartbeatAction: HeartbeatAction? = null
    var live360Enabled: Boolean? = null
    var live360StartTime: String? = null
    var live360EndTime: String? = null
    var live360ContentId: String? = null
    var custom: Map<String, Any?>? = null
    // Bit i stays set while the name at options index i is absent. Starting at -1 sets all 32
    // bits, and only the low 16 are ever cleared. JSON holding only heartbeatToken and custom
    // clears bits 0 and 15, which gives 0xffff7ffe.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consuming the value keeps the reader positioned on the next name, and the mask is left
          // unchanged.
          reader.skipValue()
        }
        0 -> {
          heartbeatToken = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null replaces the
          // default instead of falling back to it. A repeated name overwrites the earlier value.
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          blackoutUrl = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          blackoutAction = nullableBlackoutActionAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          liveStartTime = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          liveEndTime = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffef.toInt()
        }
        5 -> {
          programId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          programStartTime = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffbf.toInt()
        }
        7 -> {
          programEndTime = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffff7f.toInt()
        }
        8 -> {
          programBlackout = nullableBooleanAdapter.fromJson(reader)
          mask = mask and 0xfffffeff.toInt()
        }
        9 -> {
          livePlaybackMode = nullablePlaybackModeAdapter.fromJson(reader)
          mask = mask and 0xfffffdff.toInt()
        }
        10 -> {
          heartbeatAction = nullableHeartbeatActionAdapter.fromJson(reader)
          mask = mask and 0xfffffbff.toInt()
        }
        11 -> {
          live360Enabled = nullableBooleanAdapter.fromJson(reader)
          mask = mask and 0xfffff7ff.toInt()
        }
        12 -> {
          live360StartTime = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffefff.toInt()
        }
        13 -> {
          live360EndTime = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffdfff.toInt()
        }
        14 -> {
          live360ContentId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffbfff.toInt()
        }
        15 -> {
          custom = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask = mask and 0xffff7fff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffff0000 means all sixteen names appeared, so no defaults are needed. The cast of custom
    // is unchecked because the map adapter declares nullable values.
    if (mask == 0xffff0000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return HeartbeatResponse(
          heartbeatToken = heartbeatToken,
          blackoutUrl = blackoutUrl,
          blackoutAction = blackoutAction,
          liveStartTime = liveStartTime,
          liveEndTime = liveEndTime,
          programId = programId,
          programStartTime = programStartTime,
          programEndTime = programEndTime,
          programBlackout = programBlackout,
          livePlaybackMode = livePlaybackMode,
          heartbeatAction = heartbeatAction,
          live360Enabled = live360Enabled,
          live360StartTime = live360StartTime,
          live360EndTime = live360EndTime,
          live360ContentId = live360ContentId,
          custom = custom as Map<String, Any>?
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (unless cached)
      @Suppress("UNCHECKED_CAST")
      var localConstructor = this.constructorRef
      if (localConstructor == null) {
        // The types must match the Kotlin defaults constructor of HeartbeatResponse: the sixteen
        // property types in declaration order, then the Int mask and the marker. If a property
        // changes without this list changing, getDeclaredConstructor throws NoSuchMethodException.
        localConstructor = HeartbeatResponse::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            BlackoutAction::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Boolean::class.javaObjectType,
            PlaybackMode::class.java,
            HeartbeatAction::class.java,
            Boolean::class.javaObjectType,
            String::class.java,
            String::class.java,
            String::class.java,
            MutableMap::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
            )
        this.constructorRef = localConstructor
      }
      // Arguments follow the lookup order, and each set mask bit makes the constructor use that
      // parameter's default. With 0xffff7ffe, the fourteen nulls for bits 1 to 14 are replaced by
      // defaults. The trailing null fills the marker slot.
      return localConstructor.newInstance(
          heartbeatToken,
          blackoutUrl,
          blackoutAction,
          liveStartTime,
          liveEndTime,
          programId,
          programStartTime,
          programEndTime,
          programBlackout,
          livePlaybackMode,
          heartbeatAction,
          live360Enabled,
          live360StartTime,
          live360EndTime,
          live360ContentId,
          custom,
          mask,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: HeartbeatResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all sixteen names in options order, and null values are handed to the nullable
    // adapters rather than skipped here.
    writer.beginObject()
    writer.name("heartbeatToken")
    nullableStringAdapter.toJson(writer, value.heartbeatToken)
    writer.name("blackoutUrl")
    nullableStringAdapter.toJson(writer, value.blackoutUrl)
    writer.name("blackoutAction")
    nullableBlackoutActionAdapter.toJson(writer, value.blackoutAction)
    writer.name("liveStartTime")
    nullableStringAdapter.toJson(writer, value.liveStartTime)
    writer.name("liveEndTime")
    nullableStringAdapter.toJson(writer, value.liveEndTime)
    writer.name("pgmId")
    nullableStringAdapter.toJson(writer, value.programId)
    writer.name("pgmStartTime")
    nullableStringAdapter.toJson(writer, value.programStartTime)
    writer.name("pgmEndTime")
    nullableStringAdapter.toJson(writer, value.programEndTime)
    writer.name("pgmBlackout")
    nullableBooleanAdapter.toJson(writer, value.programBlackout)
    writer.name("livePlaybackMode")
    nullablePlaybackModeAdapter.toJson(writer, value.livePlaybackMode)
    writer.name("heartbeatAction")
    nullableHeartbeatActionAdapter.toJson(writer, value.heartbeatAction)
    writer.name("live360Enabled")
    nullableBooleanAdapter.toJson(writer, value.live360Enabled)
    writer.name("live360StartTime")
    nullableStringAdapter.toJson(writer, value.live360StartTime)
    writer.name("live360EndTime")
    nullableStringAdapter.toJson(writer, value.live360EndTime)
    writer.name("live360ContentId")
    nullableStringAdapter.toJson(writer, value.live360ContentId)
    writer.name("custom")
    nullableMapOfStringAnyAdapter.toJson(writer, value.custom)
    writer.endObject()
  }

  /**
   * 39 is the exact length of the result: 21 characters of prefix, 17 for the class name and 1 for
   * the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("HeartbeatResponse").append(')') }
}
