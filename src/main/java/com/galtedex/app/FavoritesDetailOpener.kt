/*
 * Function object that takes a series id and passes it to detail, along with the API, navigation,
 * series-id state and route state it holds.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState

private class FavoritesDetailOpener(
    private val api: YueApi,
    private val mediaNavigation: MediaNavigation,
    private val seriesIdDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(seriesId: String) = detail(api, mediaNavigation, seriesIdDelegate, routeDelegate, seriesId)
}
