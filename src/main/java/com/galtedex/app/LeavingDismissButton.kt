/*
 * Shows a text button that only resets the leaving flag to false, with none of BackButton's back
 * or cast steps.
 */
package com.galtedex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LeavingDismissButton(
    private val leaving: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
override fun invoke() {
        val onClick = remember { { leaving.value = false } }
        TextButton(onClick = onClick, content = { Text("取消") })
}
}
