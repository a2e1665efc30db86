/*
 * Renders a full-width logout button whose click only sets confirmLogout to true and performs no
 * logout itself. It is disabled while busy is true, so the flag cannot be raised then.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.LogoutButton(
    confirmLogout: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    TextButton(
        onClick = { confirmLogout.value = true },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth()
    ) { Text("退出登录") }
}
