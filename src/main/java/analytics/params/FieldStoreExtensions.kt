/*
 * Read-modify-write helpers on FieldStore. Each builds a FluxData and sends it through putField,
 * so the zero-skipping rule applies to every result.
 */
package analytics.params

import pritenix.model.FluxData

/**
 * A missing field counts as 0, so the first call stores 1.
 */
fun FieldStore.incrementField(type: FluxData.FluxDataType) {
    get<Int>(type).let {
        var value = it ?: 0
        value++
        setIntField(type, value)
    }
}

private fun FieldStore.setIntField(type: FluxData.FluxDataType, value: Int) {
    type.toFieldValue(value).apply { putField(this) }
}

/**
 * Sums Int fields, with missing ones counting as 0; for example, 2 and 3 store 5 under type. A
 * zero sum for a numeric type is not written, so any older value stays.
 */
fun FieldStore.sumInto(type: FluxData.FluxDataType, list: List<FluxData.FluxDataType>) {
    var value = 0
    list.forEach { valueToBeSummed ->
        value += get<Int>(valueToBeSummed) ?: 0
    }
    type.toFieldValue(value).apply { putField(this) }
}

internal infix fun FluxData.FluxDataType.toFieldValue(that: Any): FluxData {
    return FluxData(type = this, data = that)
}

/**
 * Adds data to the stored Long, treating an absent value as 0.
 */
internal fun FieldStore.addLong(type: FluxData.FluxDataType, data: Long) {
    var value: Long = 0
    get<Long>(type).let {
        value = it ?: 0
        value += data
    }
    type.toFieldValue(value).apply { putField(this) }
}
