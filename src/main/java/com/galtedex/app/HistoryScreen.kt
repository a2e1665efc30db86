/*
 * Shows watch history from two sources: rows stored on this device, reloaded whenever version is
 * bumped, and the signed-in account's cloud rows, refetched whenever the account changes. Both
 * lists go to UnifiedHistoryList together. Edit mode reveals a clear action that asks for
 * confirmation first, then wipes only the local rows and bumps version so they reload.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** Watch history: this device's rows and, when signed in, the account's cloud rows; manage to clear. */
@Composable
fun HistoryScreen(api: YueApi, store: LocalStore, back: () -> Unit, openHistory: (History) -> Unit) {
    val accounts = api.accounts
    // Without accounts, a remembered flow holding AccountState() is collected, so the reads of
    // userId and loggedIn below always have a value.
    val account by (accounts?.state ?: remember { MutableStateFlow(AccountState()) }).collectAsState()
    var local by remember { mutableStateOf(emptyList<History>()) }
    var cloud by remember { mutableStateOf(emptyList<History>()) }
    var hasMore by remember { mutableStateOf(false) }
    // Only the clear dialog increments this, which restarts the local reload effect.
    var version by remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    LaunchedEffect(version) { local = withContext(Dispatchers.IO) { store.histories() } }
    // Emptying cloud and hasMore first keeps a previous account's rows from showing under a new
    // one; if the fetch fails, both simply stay empty.
    LaunchedEffect(account.userId, account.loggedIn) {
        cloud = emptyList()
        hasMore = false
        if (accounts == null || !account.loggedIn) return@LaunchedEffect
        runCatching { accounts.cloudHistory() }.onSuccess {
            cloud = it
            // A full page of 50 is read as "more may exist": 50 rows gives true, 49 gives false.
            hasMore = it.size == 50
        }
    }
    Column(Modifier.fillMaxSize().background(pageGray).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        // The subtitle counts only local rows; cloud rows are not included.
        ScreenTitle("观看历史", if (local.isEmpty()) null else "${local.size} 条本机记录", "←", back)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The clear button appears only in edit mode and only when there are local rows to
            // clear.
            if (editing.value && local.isNotEmpty()) TextButton(onClick = { confirmClear = true }) { Text("清空记录", color = coral) }
            TextButton(onClick = { editing.value = !editing.value }) { with(HistoryEditLabel(editing)) { invoke() } }
        }
        // The empty panel appears only when both the local and the cloud lists are empty.
        if (local.isEmpty() && cloud.isEmpty()) {
            StatePanel("暂无观看历史", "看过的影片会出现在这里，方便接着看。")
        } else {
            UnifiedHistoryList(local, cloud, account.loggedIn, hasMore, openHistory, store)
        }
    }
    // Confirming clears the store, leaves edit mode and bumps version so the emptied local list is
    // read again.
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        confirmButton = {
            TextButton(onClick = {
                confirmClear = false
                store.clearHistory()
                editing.value = false
                version++
            }) { Text("清空") }
        },
        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
        title = { Text("清空观看历史？") },
        text = { Text("只清除本机记录，账号的云端记录会保留。") },
    )
}
