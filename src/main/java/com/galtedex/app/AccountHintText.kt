/*
 * Renders a muted hint in a lazy list item about linking this device to the account; enrolling
 * wording wins over creating, otherwise login wording is shown.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AccountHintText(
    enrolling: Boolean,
    creating: Boolean,
) {
    Text(
        if (enrolling) "保存后会关联本机设备，保留原账号的观看记录。" else if (creating) "注册即同意将本机设备与账号关联。" else "登录后会将本机设备与账号关联。",
        color = mutedText
    )
}
