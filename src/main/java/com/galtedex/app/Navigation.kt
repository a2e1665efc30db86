package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Closes the top media page if one is open, otherwise returns to the previous route. */
fun back(mediaNavigation: MediaNavigation, stack: SnapshotStateList<String>, route: MutableState<String>) {
    if (mediaNavigation.pages.isNotEmpty()) mediaNavigation.back()
    else if (stack.isNotEmpty()) route.value = stack.removeAt(stack.lastIndex)
}

/** Pushes the current route and shows another; called from inside media pages, so it closes them. */
fun navigate(navigation: MediaNavigation, stack: SnapshotStateList<String>, routeState: MutableState<String>, route: String) {
    navigation.clear()
    if (routeState.value == route) return
    stack.add(routeState.value)
    routeState.value = route
}

/** Switches to a tab: the pushed routes are dropped. */
fun tab(stack: SnapshotStateList<String>, route: MutableState<String>, next: String) {
    stack.clear()
    route.value = next
}

/** Opens a series page: the id is kept as the selected series and its media page is opened. */
fun detail(api: YueApi, mediaNavigation: MediaNavigation, seriesId: MutableState<String?>, route: MutableState<String>, id: String) {
    seriesId.value = id
    mediaNavigation.open(id = id, source = route.value)
}

/**
 * Opens a history entry where it was watched: a local file or a finished download plays at once
 * (the player resumes from the saved position); an online entry opens its series page.
 */
fun openHistory(
    offline: OfflineLibrary,
    store: LocalStore,
    mediaNavigation: MediaNavigation,
    stack: SnapshotStateList<String>,
    route: MutableState<String>,
    api: YueApi,
    seriesId: MutableState<String?>,
    history: History,
) {
    val local = history.localUri?.let { uri -> store.localVideos().firstOrNull { it.uri == uri } }
    val download = history.mediaKey.takeIf { it.startsWith("cache:") }?.let { offline.completed(it.removePrefix("cache:")) }
    when {
        local != null -> mediaNavigation.open(target = PlayTarget(local = local), source = "history")
        download != null -> mediaNavigation.open(target = PlayTarget(offline = download), source = "history")
        history.seriesId != null -> detail(api, mediaNavigation, seriesId, route, history.seriesId)
        history.localUri != null -> navigate(mediaNavigation, stack, route, "local")
    }
}
