package com.galtedex.app

import androidx.compose.runtime.MutableState

/**
 * Callback that passes the given series id to detail with the captured API and states.
 */
private class HomeDetailRoute(private val api: YueApi, private val mediaNavigation: MediaNavigation, private val seriesId: MutableState<String?>, private val route: MutableState<String>) : (String) -> Unit {
    override fun invoke(id: String) {
        detail(api = api, mediaNavigation = mediaNavigation, seriesId = seriesId, route = route, id = id)
    }
}
