/*
 * Holds metadata values keyed by MetaDataKey.value. store records a value and returns it as a
 * MetaData, which restore can later write back. removeAll drops a batch of keys and ignores absent
 * ones.
 */
package analytics.params

import pritenix.model.MetaData

//stores and retrieves meta data
class MetadataStore {

    private val values = hashMapOf<String, Any>()

    fun <T : Any> get(metadata: MetaData.MetaDataKey): T? =
        values.getOrElse(metadata.value) { null } as? T

    fun store(type: MetaData.MetaDataKey, data: Any): MetaData =
        MetaData(type = type, data = data).also {
            values[type.value] = data
        }

    fun restore(md: MetaData) {
        values[md.type.value] = md.data
    }

    fun removeAll(list: List<MetaData.MetaDataKey>) {
        list.forEach {
            values.remove(it.value)
        }
    }
}
