package app.view

/**
 * Kotlin extension method to handle floating point precision issues.
 *
 * Floating point arithmetic is not exact, so comparing two floats using == can be
 * unreliable. This method checks if two floats are "nearly equal" within a small epsilon.
 *
 * @param expected The expected value to compare against
 * @param epsilon The maximum difference to still be considered equal (default: 0.0001f)
 * @return true if values are nearly equal within epsilon
 */
fun Float.isNearlyEqual(expected: Float, epsilon: Float = 0.0001f): Boolean {
  return kotlin.math.abs(this - expected) <= epsilon
}
