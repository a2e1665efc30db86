/*
 * Loads the next page of cloud history on each button press and appends it to the shared records
 * list, deduplicated by mediaKey. Failures are stored in the error state rather than thrown.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.HistoryReloadButton(
    scope: CoroutineScope,
    accounts: AccountManager,
    records: MutableState<List<History>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val continueAction: () -> Unit = remember(scope, accounts) {
        {
            scope.launch {
                try {
                    // The offset is the count already held; for example, with 50 records loaded,
                    // the request starts at 50.
                    val incoming = accounts.cloudHistory(records.value.size)
                    // distinctBy keeps the first entry per mediaKey, so an already listed item
                    // wins over a duplicate in the new page.
                    records.value = records.value.plus(incoming).distinctBy(History::mediaKey)
                    // A full page of 50 means more records may follow.
                    hasMore.value = incoming.size == 50
                } catch (t: Exception) {
                    error.value = t.accountMessage()
                }
            }
        }
    }
    TextButton(onClick = continueAction) { Text("更多") }
}
