package com.ixletor

import org.junit.Assert.assertTrue

/** Asserts that the host printed a line that starts with prefix and holds every one of parts. */
fun List<String>.has(prefix: String, vararg parts: String) =
    assertTrue("no '$prefix' line with ${parts.toList()} in\n${joinToString("\n")}",
        any { line -> line.startsWith(prefix) && parts.all { line.contains(it) } })
