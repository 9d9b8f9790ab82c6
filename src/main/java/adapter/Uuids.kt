/*
 * Returns a new random UUID in its 36-character hyphenated form.
 */
package adapter

import java.util.UUID

fun randomId(): String = UUID.randomUUID().toString()
