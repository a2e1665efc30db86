package com.galtedex.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutConfirmButton(private val scope: CoroutineScope, private val accounts: AccountManager, private val confirmLogout: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // The dialog is closed and busy is set before launching, so the screen is locked at once.
        // logoutAccount clears busy.
        val confirm: () -> Unit = { confirmLogout.value = false
            busy.value = true
            scope.launch { logoutAccount(accounts, error, busy) } }
        TextButton(onClick = confirm, content = { LogoutConfirmLabel() })
    }
}
