/*
 * A callable that opens the detail for one series by passing its id.
 */
package com.galtedex.app

internal class SeriesDetailClick(
    private val detail: (String) -> Unit,
    private val series: Series
) : () -> Unit {
    override fun invoke() {
        detail(series.id)
    }
}
