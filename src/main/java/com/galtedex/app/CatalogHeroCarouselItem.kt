/*
 * Shows the home hero carousel as a lazy-list item. It reads heroes.value during composition, so
 * the carousel recomposes whenever that list changes.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** List item showing the home hero carousel. */
internal class CatalogHeroCarouselItem(
    private val store: LocalStore,
    private val detail: (String) -> Unit,
    private val heroes: MutableState<List<Series>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        HomeHeroCarousel(heroes.value, store, detail)
    }
}
