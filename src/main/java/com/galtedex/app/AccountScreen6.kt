package com.galtedex.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountScreen6(private val scope: CoroutineScope, private val accounts: AccountManager, private val confirmLogout: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // The dialog is closed and busy is set before launching, so the screen is locked at once.
        // accountScreen6Logout clears busy.
        val AccountScreen6Logout: () -> Unit = { confirmLogout.value = false
            busy.value = true
            scope.launch { accountScreen6Logout(accounts, error, busy) } }
        TextButton(onClick = AccountScreen6Logout, content = { AccountScreen6Label() })
    }
}
