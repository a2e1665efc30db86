/*
 * Emits one RecentSearchChip for each recent term, in list order, inside a flow row, and an empty
 * list emits nothing. Tapping a chip runs submitSearch with that term and all the shared search
 * states, so submitSearch updates the query text, pending search, recent version, submitted query
 * and reload counter.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

@OptIn(ExperimentalLayoutApi::class)
internal class SearchRecentChipsContent(
    private val recent: List<String>,
    private val api: YueApi,
    private val store: LocalStore,
    private val query: MutableState<String>,
    private val submitted: MutableState<String?>,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val pendingSearch: MutableState<String>,
    private val recentVersion: MutableIntState,
    private val reload: MutableIntState
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // remember inside the loop is matched by position. Because term is a key, a different term
        // at the same position gets a new lambda.
        recent.forEach { term ->
            RecentSearchChip(
                api = api,
                store = store,
                term = term,
                onSelect = remember(term, query, submitted, keyboard, focus, store, api) {
                    {
                        // Passes the tapped term along with every state that the submission
                        // updates.
                        submitSearch(
                            store = store,
                            api = api,
                            keyboard = keyboard,
                            focus = focus,
                            query = query,
                            pendingSearch = pendingSearch,
                            recentVersion = recentVersion,
                            submitted = submitted,
                            reload = reload,
                            term = term
                        )
                    }
                }
            )
        }
    }
}
