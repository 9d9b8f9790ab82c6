/*
 * Makes a shallow copy of a HashMap: a new map that holds the same key and value objects.
 */
package adapter

internal fun <K, V> copyMap(map: HashMap<K, V>): HashMap<K, V> {
    return copyHashMap(map)
}

private fun <K, V> copyHashMap(map: HashMap<K, V>): HashMap<K, V> {
    val result = HashMap<K, V>()
    result.putAll(map)
    return result
}
