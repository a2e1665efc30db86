/*
 * Holds ranked series with their update time; source and period default to empty.
 */
package com.galtedex.app

data class Ranking(
    val updatedAt: String,
    val items: List<Series>,
    val source: String = "",
    val period: String = "",
)
