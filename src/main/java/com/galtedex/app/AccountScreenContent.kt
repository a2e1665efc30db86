/*
 * Builds the account page as one scrolling list from state owned by the caller. When signed out or
 * enrolling it shows a sign-in or registration form. When signed in it shows the account entry, a
 * cloud records section with history cards, a load-more button and a logout button. Child items
 * share the same username, password, busy and error holders, so a write in one is seen by the
 * others. invoke must run inside composition.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, and every field is a reference handed in by the caller.
 */
internal class AccountScreenContent(private val back: () -> Unit, private val enrolling: Boolean, private val state: State<AccountState>, private val registering: MutableState<Boolean>, private val creating: Boolean, private val username: MutableState<String>, private val accounts: AccountManager, private val scope: CoroutineScope, private val synced: MutableState<Boolean>, private val store: LocalStore, private val openHistory: (History) -> Unit, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val password: MutableState<String>, private val reload: MutableIntState, private val loaded: MutableState<Boolean>, private val records: MutableState<List<History>>, private val hasMore: MutableState<Boolean>, private val confirmLogout: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        LazyColumn(modifier = Modifier
            .fillMaxSize()
            .background(pageGray), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item { AccountTitleRow(back, enrolling, state, registering) }
            // Login / registration form while signed out or while enrolling a new account
            if (!state.value.loggedIn || enrolling) {
                item { AccountHintText(enrolling, creating) }
                item { AccountNameField(creating, username, busy, error) }
                item { AccountPasswordField(creating, password, busy, error) }
                item { AccountFormActions(enrolling, creating, accounts, state, scope, username, registering, busy, password, error) }
            }
            // When signed in and enrolling, the form and the account item both show.
            if (state.value.loggedIn) {
                item { with(AccountItem(enrolling, synced, scope, accounts, state, busy, error)) { invoke() } }
            }
            if (state.value.loggedIn) {
                item { with(CloudRecordsItem(error, reload)) { invoke() } }
                // The empty notice waits until loaded is true, so an empty list before loading
                // shows nothing.
                if (loaded.value && records.value.isEmpty()) {
                    item { NoCloudRecordsText() }
                }
                val list = records.value
                // Cards are keyed by mediaKey, so keys must be unique. list is read once, so key
                // lookups and card content index the same snapshot.
                items(count = list.size, key = { list[it].mediaKey }, contentType = { null }) { item ->
                    HistoryCard(list[item], store, openHistory) }
                if (hasMore.value) {
                    item { HistoryReloadButton(scope, accounts, records, hasMore, error) }
                }
                item { LogoutButton(confirmLogout, busy) }
            }
            // Any error text comes last, below both the signed-in and signed-out sections.
            val message = error.value
            if (message != null) {
                item { AccountText(message) }
            }
        }
    }
}
