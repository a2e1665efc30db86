/*
 * Packs everything YueAppContent needs into one composable function object, so a route can be held
 * and passed around as a value. Invoking it opens a PosterPageSession. Inside that session's
 * content block, it builds YueAppContent from the fifteen stored values and runs the result.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PosterRoute(
    private val displayedRoute: String,
    private val api: YueApi,
    private val seriesIdDelegate: MutableState<String?>,
    private val mediaNavigation: MediaNavigation,
    private val routeDelegate: MutableState<String>,
    private val store: LocalStore,
    private val offline: OfflineLibrary,
    private val theaterCategoryDelegate: MutableState<String>,
    private val theaterEntryDelegate: MutableIntState,
    private val localVersion: Int,
    private val onImport: () -> Unit,
    private val onLocalChanged: () -> Unit,
    private val darkDelegate: MutableState<Boolean>,
    private val appearance: SharedPreferences,
    private val stack: SnapshotStateList<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are positional, so their order must match YueAppContent's parameters.
        PosterPageSession {
            // The value returned by YueAppContent is called directly with currentComposer and 0.
            // localVersion is a plain Int, so it stays as given at construction, while the
            // MutableState fields still reflect later writes.
            YueAppContent(
                displayedRoute,
                api,
                seriesIdDelegate,
                mediaNavigation,
                routeDelegate,
                store,
                offline,
                theaterCategoryDelegate,
                theaterEntryDelegate,
                localVersion,
                onImport,
                onLocalChanged,
                darkDelegate,
                appearance,
                stack,
            ).invoke(currentComposer, 0)
        }
    }
}
