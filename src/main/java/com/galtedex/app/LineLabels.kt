/*
 * Pairs each item's id with a one-based label: 线路1, 线路2, in list order.
 */
package com.galtedex.app

internal fun <T> numberedLines(
    items: List<T>,
    id: (T) -> String,
): List<Pair<String, String>> = items.mapIndexed { index, item -> id(item) to "线路${index + 1}" }
