package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item that shows FilmInformation for the series.
 */
private class FilmInformationItem(
    private val series: Series,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
override fun invoke(
    itemScope: LazyItemScope,
) { FilmInformation(series) }
}
