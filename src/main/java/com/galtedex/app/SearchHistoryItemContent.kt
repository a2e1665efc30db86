/*
 * Renders the search-history section as a heading followed by a wrapping row of recent-term chips.
 * The heading's action only raises the clearHistory flag and erases nothing itself. Every search
 * state is passed unchanged to SearchRecentChipsContent, which builds the chips and submits a
 * search when one is tapped.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

/**
 * FlowRow belongs to the experimental layout API, so the class must opt in.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class SearchHistoryItemContent(
    private val clearHistory: MutableState<Boolean>,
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
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeading(
            title = "搜索历史",
            action = "清空",
            onAction = remember {
                {
                    // This only sets the flag, and the code observing clearHistory must carry out
                    // the clear.
                    clearHistory.value = true
                }
            }
        )
        // A new chips object is built on each composition from the current recent list.
        val chips = SearchRecentChipsContent(
            recent = recent,
            api = api,
            store = store,
            query = query,
            submitted = submitted,
            keyboard = keyboard,
            focus = focus,
            pendingSearch = pendingSearch,
            recentVersion = recentVersion,
            reload = reload
        )
        // Chips wrap onto new lines, with 8dp between chips and 4dp between lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Invoking the chips with this FlowRowScope emits them as children of the row.
            chips(this)
        }
    }
}
