/*
 * Lets a lazy-list item render FilmInformation for the series it was built with.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FilmInformationItem(
    private val series: Series,
) {
    @Composable
operator fun invoke(
    itemScope: LazyItemScope,
) { FilmInformation(series) }
}
