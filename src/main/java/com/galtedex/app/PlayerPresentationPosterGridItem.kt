/*
 * Renders the lazy-list row at the given index by passing that index's group of series, with the
 * related-series callback, to PosterGridRow.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PlayerPresentationPosterGridItem(
    private val items: List<List<Series>>,
    private val openRelated: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowItems = items[index]
        PosterGridRow(rowItems, openRelated)
    }
}
