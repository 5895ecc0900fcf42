package app.util

/**
 * Shared zero-length array returned for every empty input, so callers never get a fresh array in
 * that case.
 */
private val EMPTY: Array<Any?> = arrayOfNulls(0)

/**
 * Returns an array containing all the elements of [collection].
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    if (collection.size == 0) return EMPTY

    val iterator = collection.iterator()
    // The iterator is checked as well as size, since size can report elements the iterator does
    // not yield.
    if (!iterator.hasNext()) return EMPTY
    var result = arrayOfNulls<Any?>(collection.size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            // grow by half when the collection yields more elements than its size reported
            var newSize = index * 3 + 1 ushr 1
            // Example: index 10 grows to 31 ushr 1 = 15. If growth does not exceed index, the
            // length is capped at Int.MAX_VALUE - 2, and an array already there cannot grow.
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) {
                // Trims the array when fewer elements arrived than size reported.
                return result.copyOf(index)
            }
        }
    }
}

/**
 * Returns an array containing all the elements of [collection], stored in [array]
 * when it is large enough, otherwise in a new array of the same component type.
 */
fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) {
            // An empty collection still marks the end by nulling the first slot.
            array[0] = null
        }
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }
    // Reuses array when it fits; otherwise a new array keeps the runtime component type of array.
    var current = if (size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var index = 0
    while (true) {
        current[index++] = iterator.next()
        if (index >= current.size) {
            if (!iterator.hasNext()) {
                return current
            }
            var newSize = index * 3 + 1 ushr 1
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            current = current.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) {
                if (current === array) {
                    // Only the slot after the last element is cleared; later slots keep their old
                    // contents.
                    array[index] = null // null-terminate
                    return array
                } else {
                    return current.copyOf(index)
                }
            }
        }
    }
}
