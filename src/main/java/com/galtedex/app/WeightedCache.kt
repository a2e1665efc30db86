/*
 * Caches values by string key and keeps a running total of their weights in used. Each put
 * corrects that total for a replaced value, then evicts entries starting from the least recently
 * used.
 */
package com.galtedex.app

/** Weighted LRU: evicts least recently used entries while over the budget or above 8192 entries. */
internal class WeightedCache<T : Any>(private val budget: Long, private val weight: (T) -> Long) {
    /**
     * With access order set to true, each get or put moves the key to the end, so iteration starts
     * at the least recently used entry.
     */
    private val entries = LinkedHashMap<String, T>(128, .75f, true)
    private var used = 0L
    operator fun get(key: String): T? = entries[key]
    fun put(key: String, value: T) {
        val old = entries.put(key, value)
        if (old != null) used -= weight(old)
        used += weight(value)
        val iterator = entries.values.iterator()
        // A value whose own weight exceeds budget empties the whole map, including itself.
        while ((used > budget || entries.size > 8192) && iterator.hasNext()) {
            used -= weight(iterator.next())
            iterator.remove()
        }
    }

    fun clear() {
        entries.clear()
        used = 0
    }
}
