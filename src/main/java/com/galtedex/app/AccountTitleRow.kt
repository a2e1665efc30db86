/*
 * Builds the account screen header, which is a back icon followed by a bold title picked from the
 * enrolling flag, the login state and the register toggle.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The row reads state and registering on each recomposition, so the title follows login and toggle
 * changes, but it never writes either value.
 */
@Composable
internal fun LazyItemScope.AccountTitleRow(
    back: () -> Unit,
    enrolling: Boolean,
    state: State<AccountState>,
    registering: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The back callback is passed through unchanged, so the caller decides what going back
        // does.
        ActionIcon("back", "返回", onClick = back)
        // Enrolling overrides the logged-in title, and logged-in overrides the register/login
        // toggle, so registering is ignored once logged in.
        Text(
            if (enrolling) "设置账号密码" else if (state.value.loggedIn) "我的账号" else if (registering.value) "注册账号" else "账号登录",
            color = darkText,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
