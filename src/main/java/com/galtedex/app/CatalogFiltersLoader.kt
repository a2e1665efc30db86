/*
 * Wraps the filter-list refresh as a launch block. When it runs, it passes the API and the filter
 * and filter-error state holders to catalogBodyRefreshFilters.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that reloads the catalog filter list. */
internal class CatalogFiltersLoader(
    private val api: YueApi,
    private val filters: MutableState<List<CatalogFilters>>,
    private val filterError: MutableState<Throwable?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        catalogBodyRefreshFilters(api, filters, filterError)
    }
}
