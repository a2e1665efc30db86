/*
 * Click handler that submits a search through submitSearch, using the store, API, keyboard, focus
 * and search state captured at construction.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SubmitSearchAction(
    private val show: Series,
    private val store: LocalStore,
    private val api: YueApi,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val query: MutableState<String>,
    private val pendingSearch: MutableState<String>,
    private val recentVersion: MutableIntState,
    private val submitted: MutableState<String?>,
    private val reload: MutableIntState,
) : () -> Unit {
    /**
     * The search term is show.title, fixed when this action was built, rather than anything read
     * from query here.
     */
    override fun invoke() {
        submitSearch(
            store,
            api,
            keyboard,
            focus,
            query,
            pendingSearch,
            recentVersion,
            submitted,
            reload,
            show.title,
        )
    }
}
