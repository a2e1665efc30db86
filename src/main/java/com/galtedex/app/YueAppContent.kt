/*
 * Picks one screen for the current route string and draws it inside a Compose composition,
 * building the callbacks each screen uses to move to other routes. invoke compares displayedRoute
 * against a fixed set of names. Each match opens its own replace group, keeps each callback in the
 * composer's remembered slots, and passes the callbacks to a screen function through
 * composer.bridge. All the callbacks act on the same state objects: routeState, stack and
 * mediaNavigation for navigation, seriesIdState for opening a series, theaterCategoryState and
 * theaterEntryState for the theater screen, and darkState with the appearance preferences for the
 * theme. On every path that returns normally, each start call on the composer is closed by a
 * matching end call in the same branch, and the trace start is closed after the branches.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Holds the values that the body of a composable lambda reads. Because it implements
 * Function2<Composer, Int, Unit>, the composition calls invoke with the active composer and the
 * change flags. None of the fields are reassigned, so a fresh instance is needed whenever
 * displayedRoute or localVersion should change.
 */
internal class YueAppContent(
    private val displayedRoute: String,
    private val api: YueApi,
    private val seriesIdState: MutableState<String?>,
    private val mediaNavigation: MediaNavigation,
    private val routeState: MutableState<String>,
    private val store: LocalStore,
    private val offline: OfflineLibrary,
    private val theaterCategoryState: MutableState<String>,
    private val theaterEntryState: MutableIntState,
    private val localVersion: Int,
    private val onImport: () -> Unit,
    private val onLocalChanged: () -> Unit,
    private val darkState: MutableState<Boolean>,
    private val appearance: SharedPreferences,
    private val stack: SnapshotStateList<String>
) : Function2<Composer, Int, Unit> {
    /**
     * rememberedValue returns Any?, so every callback is cast back to its function type when it is
     * handed to a screen. Those casts can't be checked at run time because function type
     * parameters are erased, and that is why the warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        // Skips the whole body when the low two bits of changed equal 2 and the composer reports
        // that it may skip. For example, changed = 6 gives 6 and 3 = 2, so a skipping composer
        // jumps to the group end. changed = 1 gives 1, so the body always runs.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing starts only when a trace is running. The skip path above returns before this
        // point, so it never leaves a trace event open.
        if (isTraceInProgress()) traceEventStart(
            -1557226290,
            changed,
            -1,
            "com.galtedex.app.YueApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:182)"
        )
        // The home route builds eight callbacks: one for opening a series, one for opening a
        // history item, five plain route changes and one theater category picker. It then shows
        // CatalogScreen with all of them.
        if (displayedRoute == "home") {
            // Each route opens an outer replace group with its own key. When the route changes,
            // the old screen's group is replaced, its remembered callbacks are dropped, and
            // returning to the route rebuilds them from Composer.Empty.
            composer.startReplaceGroup(-1845842073)
            composer.startReplaceGroup(-1224400529)
            // This uses `or` instead of `||`, so every changed or changedInstance call runs on
            // every pass, even after one has already returned true. That keeps the number of
            // comparisons the composer records the same from one composition to the next.
            val openSeriesChanged = composer.changedInstance(api) or composer.changed(seriesIdState) or
                composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            // On the first composition rememberedValue returns Composer.Empty. After that it
            // returns the lambda stored by updateRememberedValue, and that same instance is reused
            // until one of the checked inputs changes. If only routeState is replaced, for
            // example, openSeriesChanged is true and a new lambda capturing the new state is
            // stored.
            var openSeries = composer.rememberedValue()
            if (openSeriesChanged || openSeries === Composer.Empty) {
                // detail receives seriesIdState and routeState but not stack, unlike the navigate
                // callbacks below, which pass stack along with the target route.
                openSeries = { id: String -> detail(api, mediaNavigation, seriesIdState, routeState, id) }
                composer.updateRememberedValue(openSeries)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            // Every route-change callback is rebuilt only when mediaNavigation or routeState
            // changes. stack is captured but not compared.
            val searchChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onSearch = composer.rememberedValue()
            if (searchChanged || onSearch === Composer.Empty) {
                onSearch = { navigate(mediaNavigation, stack, routeState, "search") }
                composer.updateRememberedValue(onSearch)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val localChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onLocal = composer.rememberedValue()
            if (localChanged || onLocal === Composer.Empty) {
                onLocal = { navigate(mediaNavigation, stack, routeState, "local") }
                composer.updateRememberedValue(onLocal)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val historyChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onHistory = composer.rememberedValue()
            if (historyChanged || onHistory === Composer.Empty) {
                onHistory = { navigate(mediaNavigation, stack, routeState, "history") }
                composer.updateRememberedValue(onHistory)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val browseChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBrowse = composer.rememberedValue()
            if (browseChanged || onBrowse === Composer.Empty) {
                onBrowse = { navigate(mediaNavigation, stack, routeState, "browse") }
                composer.updateRememberedValue(onBrowse)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1224400529)
            // Opening a history item needs six inputs, and a change to any one of them rebuilds
            // this lambda. The history, mine and account routes build the same lambda with the
            // same checks.
            val openItemChanged = composer.changedInstance(offline) or composer.changedInstance(mediaNavigation) or
                composer.changed(routeState) or composer.changedInstance(store) or
                composer.changedInstance(api) or composer.changed(seriesIdState)
            var openItem = composer.rememberedValue()
            if (openItemChanged || openItem === Composer.Empty) {
                openItem = { item: History ->
                    openHistory(offline, store, mediaNavigation, stack, routeState, api, seriesIdState, item)
                }
                composer.updateRememberedValue(openItem)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val rankChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onRank = composer.rememberedValue()
            if (rankChanged || onRank === Composer.Empty) {
                onRank = { navigate(mediaNavigation, stack, routeState, "rank") }
                composer.updateRememberedValue(onRank)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1224400529)
            // The category picker depends on both theater states and on routeState. It doesn't
            // check mediaNavigation because it switches with tab, not navigate.
            val theaterChanged = composer.changed(theaterCategoryState) or composer.changed(theaterEntryState) or
                composer.changed(routeState)
            var onTheaterCategory = composer.rememberedValue()
            if (theaterChanged || onTheaterCategory === Composer.Empty) {
                // The category is written first, then the entry counter is raised, then the route
                // switches. The theater branch therefore reads the new category under the new key.
                // For example, with entry 2, picking a category stores it, sets entry to 3 and
                // calls tab with "theater".
                onTheaterCategory = { category: String ->
                    theaterCategoryState.value = category
                    // A new entry key makes the theater screen start over
                    theaterEntryState.intValue = theaterEntryState.intValue + 1
                    tab(stack, routeState, "theater")
                }
                composer.updateRememberedValue(onTheaterCategory)
            }
            composer.endReplaceGroup()
            // Home passes "all", false and null in the three slots after the five navigation
            // callbacks. It also passes store, openItem, onRank and the category picker, which
            // other CatalogScreen routes leave null.
            composer.bridge {
                CatalogScreen(
                    api,
                    openSeries as (String) -> Unit,
                    onSearch as () -> Unit,
                    onLocal as () -> Unit,
                    onHistory as () -> Unit,
                    onBrowse as () -> Unit,
                    "all",
                    false,
                    null,
                    store,
                    openItem as (History) -> Unit,
                    onRank as () -> Unit,
                    onTheaterCategory as (String) -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "browse") {
            // The browse route shows CatalogScreen with a back callback and no history, rank or
            // theater callbacks.
            composer.startReplaceGroup(-1845819688)
            composer.startReplaceGroup(-1224400529)
            val openSeriesChanged = composer.changedInstance(api) or composer.changed(seriesIdState) or
                composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var openSeries = composer.rememberedValue()
            if (openSeriesChanged || openSeries === Composer.Empty) {
                openSeries = { id: String -> detail(api, mediaNavigation, seriesIdState, routeState, id) }
                composer.updateRememberedValue(openSeries)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val searchChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onSearch = composer.rememberedValue()
            if (searchChanged || onSearch === Composer.Empty) {
                onSearch = { navigate(mediaNavigation, stack, routeState, "search") }
                composer.updateRememberedValue(onSearch)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val localChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onLocal = composer.rememberedValue()
            if (localChanged || onLocal === Composer.Empty) {
                onLocal = { navigate(mediaNavigation, stack, routeState, "local") }
                composer.updateRememberedValue(onLocal)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val historyChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onHistory = composer.rememberedValue()
            if (historyChanged || onHistory === Composer.Empty) {
                onHistory = { navigate(mediaNavigation, stack, routeState, "history") }
                composer.updateRememberedValue(onHistory)
            }
            composer.endReplaceGroup()
            // This group compares no inputs, so the empty lambda is created once on first
            // composition and the same instance is reused for as long as the group lives.
            composer.startReplaceGroup(1849434622)
            var noAction = composer.rememberedValue()
            if (noAction === Composer.Empty) {
                noAction = {}
                composer.updateRememberedValue(noAction)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            // back receives the navigation objects and the stack but no route name. Which route
            // comes next is left to back.
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.bridge {
                // Compared with home, browse passes the empty lambda in place of onBrowse, null in
                // place of "all", true in place of false, and onBack in place of null. It passes
                // null for store and for the three trailing callbacks.
                CatalogScreen(
                    api,
                    openSeries as (String) -> Unit,
                    onSearch as () -> Unit,
                    onLocal as () -> Unit,
                    onHistory as () -> Unit,
                    noAction as () -> Unit,
                    null,
                    true,
                    onBack as () -> Unit,
                    null,
                    null,
                    null,
                    null,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "local") {
            // The local route builds play callbacks for local and offline videos plus a back
            // callback. onImport and onLocalChanged come straight from the fields.
            composer.startReplaceGroup(-1845806130)
            composer.startReplaceGroup(-1633490746)
            // Playing a local video depends only on api and mediaNavigation, because it reads
            // api.accounts and opens the player.
            val playLocalChanged = composer.changedInstance(api) or composer.changedInstance(mediaNavigation)
            var playLocal = composer.rememberedValue()
            if (playLocalChanged || playLocal === Composer.Empty) {
                playLocal = { video: LocalVideo ->
                    val accounts = api.accounts
                    if (accounts != null) {
                        // The "local_play" event is sent only when accounts is not null. The
                        // player opens either way.
                        accounts.event("local_play")
                    }
                    mediaNavigation.open(target = PlayTarget(video))
                }
                composer.updateRememberedValue(playLocal)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            // Playing an offline video needs only mediaNavigation. The video comes in as the
            // argument, so the offline field is not captured here.
            val playOfflineChanged = composer.changedInstance(mediaNavigation)
            var playOffline = composer.rememberedValue()
            if (playOfflineChanged || playOffline === Composer.Empty) {
                playOffline = { video: OfflineVideo ->
                    mediaNavigation.open(target = PlayTarget(offline = video))
                }
                composer.updateRememberedValue(playOffline)
            }
            composer.endReplaceGroup()
            composer.bridge {
                // localVersion is passed as a plain Int read from the field. A different value
                // reaches LocalScreen only through a new instance of this class.
                LocalScreen(
                    api,
                    store,
                    localVersion,
                    onImport,
                    playLocal as (LocalVideo) -> Unit,
                    onLocalChanged,
                    onBack as () -> Unit,
                    playOffline as (OfflineVideo) -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "search") {
            // The search route offers opening a series, browsing, going back and the rankings. It
            // builds no history or local callbacks.
            composer.startReplaceGroup(-1845810556)
            composer.startReplaceGroup(-1224400529)
            val openSeriesChanged = composer.changedInstance(api) or composer.changed(seriesIdState) or
                composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var openSeries = composer.rememberedValue()
            if (openSeriesChanged || openSeries === Composer.Empty) {
                openSeries = { id: String -> detail(api, mediaNavigation, seriesIdState, routeState, id) }
                composer.updateRememberedValue(openSeries)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val browseChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBrowse = composer.rememberedValue()
            if (browseChanged || onBrowse === Composer.Empty) {
                onBrowse = { navigate(mediaNavigation, stack, routeState, "browse") }
                composer.updateRememberedValue(onBrowse)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val rankChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onRank = composer.rememberedValue()
            if (rankChanged || onRank === Composer.Empty) {
                onRank = { navigate(mediaNavigation, stack, routeState, "rank") }
                composer.updateRememberedValue(onRank)
            }
            composer.endReplaceGroup()
            composer.bridge {
                SearchScreen(
                    api,
                    store,
                    openSeries as (String) -> Unit,
                    onBrowse as () -> Unit,
                    onBack as () -> Unit,
                    onRank as () -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "rank") {
            // The rank route passes only an open-series callback and a search callback. It has no
            // back callback, unlike search.
            composer.startReplaceGroup(-1845813853)
            composer.startReplaceGroup(-1224400529)
            val openSeriesChanged = composer.changedInstance(api) or composer.changed(seriesIdState) or
                composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var openSeries = composer.rememberedValue()
            if (openSeriesChanged || openSeries === Composer.Empty) {
                openSeries = { id: String -> detail(api, mediaNavigation, seriesIdState, routeState, id) }
                composer.updateRememberedValue(openSeries)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val searchChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onSearch = composer.rememberedValue()
            if (searchChanged || onSearch === Composer.Empty) {
                onSearch = { navigate(mediaNavigation, stack, routeState, "search") }
                composer.updateRememberedValue(onSearch)
            }
            composer.endReplaceGroup()
            composer.bridge {
                RankingsScreen(
                    api,
                    openSeries as (String) -> Unit,
                    onSearch as () -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "favorites") {
            // Favorites builds back first and then open-series. Follow builds them in the same
            // order before adding its own two callbacks.
            composer.startReplaceGroup(-1845784230)
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1224400529)
            val openSeriesChanged = composer.changedInstance(api) or composer.changed(seriesIdState) or
                composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var openSeries = composer.rememberedValue()
            if (openSeriesChanged || openSeries === Composer.Empty) {
                openSeries = { id: String -> detail(api, mediaNavigation, seriesIdState, routeState, id) }
                composer.updateRememberedValue(openSeries)
            }
            composer.endReplaceGroup()
            composer.bridge {
                // Favorites passes false and leaves the search and theater slots null. The follow
                // route passes true with both slots filled.
                FavoritesScreen(
                    api,
                    store,
                    onBack as () -> Unit,
                    openSeries as (String) -> Unit,
                    false,
                    null,
                    null,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "follow") {
            // Follow shows FavoritesScreen with four callbacks: back, open-series, search and
            // theater.
            composer.startReplaceGroup(-1845824866)
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1224400529)
            val openSeriesChanged = composer.changedInstance(api) or composer.changed(seriesIdState) or
                composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var openSeries = composer.rememberedValue()
            if (openSeriesChanged || openSeries === Composer.Empty) {
                openSeries = { id: String -> detail(api, mediaNavigation, seriesIdState, routeState, id) }
                composer.updateRememberedValue(openSeries)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val searchChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onSearch = composer.rememberedValue()
            if (searchChanged || onSearch === Composer.Empty) {
                onSearch = { navigate(mediaNavigation, stack, routeState, "search") }
                composer.updateRememberedValue(onSearch)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val theaterChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onTheater = composer.rememberedValue()
            if (theaterChanged || onTheater === Composer.Empty) {
                onTheater = { navigate(mediaNavigation, stack, routeState, "theater") }
                composer.updateRememberedValue(onTheater)
            }
            composer.endReplaceGroup()
            // Follow passes true and supplies search and theater callbacks. Its theater callback
            // goes through navigate, unlike home's category picker, which uses tab.
            composer.bridge {
                FavoritesScreen(
                    api,
                    store,
                    onBack as () -> Unit,
                    openSeries as (String) -> Unit,
                    true,
                    onSearch as () -> Unit,
                    onTheater as () -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "theater") {
            // The theater route wraps everything in a movable group inside its replace group. That
            // makes everything it remembers belong to the current entry number.
            composer.startReplaceGroup(-1396853932)
            // The movable group is keyed by theaterEntryState.intValue. When the picker on home
            // raises it, say from 3 to 4, the group for key 4 has no stored slots, so every
            // rememberedValue below returns Composer.Empty and CatalogScreen composes as new
            // content.
            composer.startMovableGroup(-1845831599, theaterEntryState.intValue)
            // The category is read inside the keyed group, after the key is set. A category picked
            // together with a new entry is therefore shown under that entry's fresh group.
            val category = theaterCategoryState.value
            composer.startReplaceGroup(-1224400529)
            val openSeriesChanged = composer.changedInstance(api) or composer.changed(seriesIdState) or
                composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var openSeries = composer.rememberedValue()
            if (openSeriesChanged || openSeries === Composer.Empty) {
                openSeries = { id: String -> detail(api, mediaNavigation, seriesIdState, routeState, id) }
                composer.updateRememberedValue(openSeries)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val searchChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onSearch = composer.rememberedValue()
            if (searchChanged || onSearch === Composer.Empty) {
                onSearch = { navigate(mediaNavigation, stack, routeState, "search") }
                composer.updateRememberedValue(onSearch)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val localChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onLocal = composer.rememberedValue()
            if (localChanged || onLocal === Composer.Empty) {
                onLocal = { navigate(mediaNavigation, stack, routeState, "local") }
                composer.updateRememberedValue(onLocal)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val historyChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onHistory = composer.rememberedValue()
            if (historyChanged || onHistory === Composer.Empty) {
                onHistory = { navigate(mediaNavigation, stack, routeState, "history") }
                composer.updateRememberedValue(onHistory)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1849434622)
            var noAction = composer.rememberedValue()
            if (noAction === Composer.Empty) {
                noAction = {}
                composer.updateRememberedValue(noAction)
            }
            composer.endReplaceGroup()
            composer.bridge {
                // Theater passes the chosen category and true. It leaves back, store, the history
                // item callback, the rank callback and the category picker null, so this screen
                // can't pick a category by itself.
                CatalogScreen(
                    api,
                    openSeries as (String) -> Unit,
                    onSearch as () -> Unit,
                    onLocal as () -> Unit,
                    onHistory as () -> Unit,
                    noAction as () -> Unit,
                    category,
                    true,
                    null,
                    null,
                    null,
                    null,
                    null,
                )
            }
            // The movable group is closed before the outer replace group, in the reverse of the
            // order they were opened.
            composer.endMovableGroup()
            composer.endReplaceGroup()
        } else if (displayedRoute == "history") {
            // The history route passes back and the history item callback to HistoryScreen.
            composer.startReplaceGroup(-1845781219)
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1224400529)
            val openItemChanged = composer.changedInstance(offline) or composer.changedInstance(mediaNavigation) or
                composer.changed(routeState) or composer.changedInstance(store) or
                composer.changedInstance(api) or composer.changed(seriesIdState)
            var openItem = composer.rememberedValue()
            if (openItemChanged || openItem === Composer.Empty) {
                openItem = { item: History ->
                    openHistory(offline, store, mediaNavigation, stack, routeState, api, seriesIdState, item)
                }
                composer.updateRememberedValue(openItem)
            }
            composer.endReplaceGroup()
            composer.bridge {
                HistoryScreen(
                    api,
                    store,
                    onBack as () -> Unit,
                    openItem as (History) -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "mine") {
            // The mine route builds eight callbacks, six of them plain route changes. It also
            // needs api.accounts to be present.
            composer.startReplaceGroup(-1845793595)
            composer.startReplaceGroup(-1746271574)
            val favoritesChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onFavorites = composer.rememberedValue()
            if (favoritesChanged || onFavorites === Composer.Empty) {
                onFavorites = { navigate(mediaNavigation, stack, routeState, "favorites") }
                composer.updateRememberedValue(onFavorites)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val historyChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onHistory = composer.rememberedValue()
            if (historyChanged || onHistory === Composer.Empty) {
                onHistory = { navigate(mediaNavigation, stack, routeState, "history") }
                composer.updateRememberedValue(onHistory)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val localChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onLocal = composer.rememberedValue()
            if (localChanged || onLocal === Composer.Empty) {
                onLocal = { navigate(mediaNavigation, stack, routeState, "local") }
                composer.updateRememberedValue(onLocal)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val settingsChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onSettings = composer.rememberedValue()
            if (settingsChanged || onSettings === Composer.Empty) {
                onSettings = { navigate(mediaNavigation, stack, routeState, "settings") }
                composer.updateRememberedValue(onSettings)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val browseChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBrowse = composer.rememberedValue()
            if (browseChanged || onBrowse === Composer.Empty) {
                onBrowse = { navigate(mediaNavigation, stack, routeState, "browse") }
                composer.updateRememberedValue(onBrowse)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1224400529)
            val openItemChanged = composer.changedInstance(offline) or composer.changedInstance(mediaNavigation) or
                composer.changed(routeState) or composer.changedInstance(store) or
                composer.changedInstance(api) or composer.changed(seriesIdState)
            var openItem = composer.rememberedValue()
            if (openItemChanged || openItem === Composer.Empty) {
                openItem = { item: History ->
                    openHistory(offline, store, mediaNavigation, stack, routeState, api, seriesIdState, item)
                }
                composer.updateRememberedValue(openItem)
            }
            composer.endReplaceGroup()
            // When api.accounts is null, the branch throws IllegalArgumentException with "Required
            // value was null." after the first six callback groups and before MineScreen.
            // Otherwise the same non-null value read here is passed to MineScreen.
            val accounts = api.accounts
            if (accounts == null) throw IllegalArgumentException("Required value was null.")
            composer.startReplaceGroup(-1746271574)
            val accountChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onAccount = composer.rememberedValue()
            if (accountChanged || onAccount === Composer.Empty) {
                onAccount = { navigate(mediaNavigation, stack, routeState, "account") }
                composer.updateRememberedValue(onAccount)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val privacyChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onPrivacy = composer.rememberedValue()
            if (privacyChanged || onPrivacy === Composer.Empty) {
                onPrivacy = { navigate(mediaNavigation, stack, routeState, "privacy") }
                composer.updateRememberedValue(onPrivacy)
            }
            composer.endReplaceGroup()
            composer.bridge {
                MineScreen(
                    api,
                    store,
                    onFavorites as () -> Unit,
                    onHistory as () -> Unit,
                    onLocal as () -> Unit,
                    onSettings as () -> Unit,
                    onBrowse as () -> Unit,
                    openItem as (History) -> Unit,
                    accounts,
                    onAccount as () -> Unit,
                    onPrivacy as () -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "account") {
            composer.startReplaceGroup(-1845797516)
            // Account makes the same accounts check as mine, but before any of its callback
            // groups. A null value throws before openItem is built.
            val accounts = api.accounts
            if (accounts == null) throw IllegalArgumentException("Required value was null.")
            composer.startReplaceGroup(-1224400529)
            val openItemChanged = composer.changedInstance(offline) or composer.changedInstance(mediaNavigation) or
                composer.changed(routeState) or composer.changedInstance(store) or
                composer.changedInstance(api) or composer.changed(seriesIdState)
            var openItem = composer.rememberedValue()
            if (openItemChanged || openItem === Composer.Empty) {
                openItem = { item: History ->
                    openHistory(offline, store, mediaNavigation, stack, routeState, api, seriesIdState, item)
                }
                composer.updateRememberedValue(openItem)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.bridge {
                AccountScreen(
                    accounts,
                    store,
                    openItem as (History) -> Unit,
                    onBack as () -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "privacy") {
            composer.startReplaceGroup(-1845768943)
            // Privacy passes accounts to PrivacyScreen without a null check, so PrivacyScreen
            // receives whatever api.accounts holds, null included.
            val accounts = api.accounts
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            composer.bridge {
                PrivacyScreen(
                    accounts,
                    onBack as () -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else if (displayedRoute == "settings") {
            composer.startReplaceGroup(-1845777894)
            composer.startReplaceGroup(-1746271574)
            val backChanged = composer.changedInstance(mediaNavigation) or composer.changed(routeState)
            var onBack = composer.rememberedValue()
            if (backChanged || onBack === Composer.Empty) {
                onBack = { back(mediaNavigation, stack, routeState) }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()
            // darkState is read on each pass and passed as a plain Boolean. A new value after
            // onDark runs reaches SettingsScreen when this body composes again.
            val dark = darkState.value
            composer.startReplaceGroup(-1633490746)
            // The toggle callback depends on darkState and on the preferences object, so it is
            // rebuilt if either one is replaced.
            val darkChanged = composer.changed(darkState) or composer.changedInstance(appearance)
            var onDark = composer.rememberedValue()
            if (darkChanged || onDark === Composer.Empty) {
                onDark = { value: Boolean -> onDarkChanged(appearance, darkState, value) }
                composer.updateRememberedValue(onDark)
            }
            composer.endReplaceGroup()
            composer.bridge {
                SettingsScreen(
                    api,
                    onBack as () -> Unit,
                    dark,
                    onDark as (Boolean) -> Unit,
                )
            }
            composer.endReplaceGroup()
        } else {
            // Any other route, such as an unknown name, opens and closes an empty group and shows
            // nothing.
            composer.startReplaceGroup(-1384195020)
            composer.endReplaceGroup()
        }
        // This closes the trace event opened at the top of invoke, and only when a trace is
        // running.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * Sets the in-memory state first, so the theme can follow at once. It then stores the value
     * under "dark" with apply(), which returns without waiting for the write to disk. The
     * parameters are the same darkState and appearance fields that the settings callback passes
     * in.
     */
    private fun onDarkChanged(appearance: SharedPreferences, darkState: MutableState<Boolean>, value: Boolean) {
        darkState.value = value
        appearance.edit().putBoolean("dark", value).apply()
    }
}
