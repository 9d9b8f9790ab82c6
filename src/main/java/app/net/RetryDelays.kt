/*
 * Wait times in seconds before each retry; the list length sets the retry count.
 */
package app.net

object RetryDelays {
    val delaysSeconds = listOf(1, 2, 4, 8, 8, 8, 8)
}
