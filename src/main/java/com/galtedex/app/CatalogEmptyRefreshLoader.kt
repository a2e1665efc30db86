/*
 * Adapts the catalog refresh to the suspend (CoroutineScope) -> Unit shape that launch accepts as
 * its block, so an instance can be passed to launch directly. It stores every argument the refresh
 * needs and forwards them unchanged.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that reloads the catalog after an empty result. */
internal class CatalogEmptyRefreshLoader(
    private val cursorTrail: PageCursorTrail,
    private val api: YueApi,
    private val cacheKey: String,
    private val generation: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<Throwable?>,
    private val moreError: MutableState<Throwable?>,
    private val isHome: Boolean,
    private val heroes: MutableState<List<Series>>,
    private val rows: MutableState<List<Series>>,
    private val cursor: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused. The fields are passed to catalogBodyRefresh in constructor
     * order.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        catalogBodyRefresh(
            cursorTrail,
            api,
            cacheKey,
            generation,
            loading,
            error,
            moreError,
            isHome,
            heroes,
            rows,
            cursor,
        )
    }
}
