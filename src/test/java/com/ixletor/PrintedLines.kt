package com.ixletor

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** Asserts that the host printed a line that starts with prefix and holds every one of parts. */
fun List<String>.has(prefix: String, vararg parts: String) =
    assertTrue("no '$prefix' line with ${parts.toList()} in\n${joinToString("\n")}",
        any { line -> line.startsWith(prefix) && parts.all { line.contains(it) } })

/** The objects of each array that M.m resolved with ("resolve M.m [...]" lines), one list a call, in order. */
fun List<String>.resolvedArrays(method: String): List<List<JSONObject>> =
    filter { it.startsWith("resolve $method [") }.map { line ->
        JSONArray(line.substringAfter("$method ")).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }
