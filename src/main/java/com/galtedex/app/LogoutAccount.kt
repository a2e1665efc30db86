/*
 * Signs out, stores any exception's message in error, and always clears busy.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState

internal suspend fun logoutAccount(accounts: AccountManager, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try { accounts.logout() } catch (e: Exception) { error.value = accountMessage(e) } finally { busy.value = false }
}
