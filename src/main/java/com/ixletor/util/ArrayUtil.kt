/*
 * Converts between React Native bridge arrays and Kotlin arrays in both directions. toArray reads
 * each slot by its ReadableType, recursing into nested arrays and handing nested maps to
 * MapUtil.toMap, which calls back into toArray for arrays inside maps. toWritableArray walks the
 * other way, recursing for lists and arrays and passing maps to ConversionUtils. The companion
 * holds no state.
 */
package com.ixletor.util

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import com.ixletor.ConversionUtils

internal class ArrayUtil {

    internal companion object {

        fun toArray(readableArray: ReadableArray): Array<Any?> {
            // Slots start as null, so a Map or Array entry whose getter returns null is left as
            // null.
            val array = arrayOfNulls<Any>(readableArray.size())
            for (i in 0 until readableArray.size()) {
                val type = readableArray.getType(i)
                when (type) {
                    ReadableType.Null -> array[i] = null
                    ReadableType.Boolean -> array[i] = readableArray.getBoolean(i)
                    // Every number comes out as Double, whole values included: 3 becomes 3.0.
                    ReadableType.Number -> array[i] = readableArray.getDouble(i)
                    ReadableType.String -> array[i] = readableArray.getString(i)
                    ReadableType.Map -> readableArray.getMap(i)?.let {
                        array[i] = MapUtil.toMap(it)
                    }

                    ReadableType.Array -> readableArray.getArray(i)?.let {
                        array[i] = toArray(it)
                    }
                }
            }
            return array
        }

        /**
         * Each element is read as Double and then converted, so whole values outside the Int
         * range come through intact.
         */
        fun toLongArray(readableArray: ReadableArray): Array<Long> {
            val list = mutableListOf<Long>()
            for (i in 0 until readableArray.size()) {
                // toLong drops the fraction toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
                list.add(readableArray.getDouble(i).toLong())
            }
            return list.toTypedArray()
        }

        /**
         * Null is pushed as null, and Long and Float are pushed as Double. Values of any other
         * type are skipped rather than pushed. The result can then be shorter than the input,
         * and later indexes shift.
         */
        fun toWritableArray(array: Array<Any?>): WritableArray {
            val writableArray = WritableNativeArray()
            for (o in array) {
                when (o) {
                    null -> {
                        writableArray.pushNull()
                    }

                    is Long, is Float -> {
                        // A Long beyond 2^53 in magnitude is not always exactly representable as
                        // Double, so it may be rounded here.
                        writableArray.pushDouble((o as Number).toDouble())
                    }

                    is String -> {
                        writableArray.pushString(o)
                    }

                    is Boolean -> {
                        writableArray.pushBoolean(o)
                    }

                    is Int -> {
                        writableArray.pushInt(o)
                    }

                    is Double -> {
                        writableArray.pushDouble(o)
                    }

                    is Map<*, *> -> {
                        // Keys are taken to be Strings; the generic cast is not checked at runtime
                        // because of type erasure.
                        writableArray.pushMap(
                            ConversionUtils.convertNativeMapToWritableMap(
                                o as Map<String, Any>
                            )
                        )
                    }

                    is List<*> -> {
                        // Any List type is matched here.
                        writableArray.pushArray(toWritableArray(o.toTypedArray()))
                    }

                    is Array<*> -> {
                        // Nested arrays recurse, so nesting depth is bounded only by the input and
                        // the call stack.
                        writableArray.pushArray(
                            toWritableArray(o as Array<Any?>)
                        )
                    }

                    else -> {
                    }
                }
            }
            return writableArray
        }
    }
}
