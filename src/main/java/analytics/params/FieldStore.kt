/*
 * Holds field values in one map keyed by FluxDataType.value. Because putField drops zero-valued
 * numeric fields, an unset numeric field and a zero one both read as null. getData returns the
 * live map itself, not a copy.
 */
package analytics.params

import pritenix.model.FluxData
import pritenix.model.numericTypes

//stores and retrieves field data
class FieldStore {

    private val values = hashMapOf<String, Any>()

    fun remove(type: FluxData.FluxDataType) = values.remove(type.value)

    fun clear() = values.clear()

    fun <T : Any> get(type: FluxData.FluxDataType): T? =
        values.getOrElse(type.value) { null } as? T

    fun getData() = values

    /**
     * Copies entries as given, with no zero filtering, and overwrites existing keys.
     */
    fun putAll(data: HashMap<String, Any>) = data.forEach {
        values[it.key] = it.value
    }

    /**
     * Example: an Int 0 for a type in numericTypes is skipped, while 5 is stored.
     */
    fun putField(fd: FluxData) {
        if (fd.type in numericTypes &&
            (fd.data == 0L || fd.data == 0 || fd.data == 0f)
        ) {
            //do nothing only save not empty numeric fields
        } else {
            values[fd.type.value] = fd.data
        }
    }
}
