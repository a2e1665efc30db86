/*
 * Shows a text button that clears the leaving flag, runs the back callback and then sets the sheet
 * to "cast".
 */
package com.galtedex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BackButton(
    private val back: () -> Unit,
    private val leaving: MutableState<Boolean>,
    private val sheet: MutableState<String?>,
) : @Composable () -> Unit {

    @Composable
override fun invoke() {
        val onClick = remember(
            back,
        ) {
            {
                // Setting the sheet after back() means "cast" wins over any sheet value that
                // back() sets synchronously.
                leaving.value = false
                back()
                sheet.value = "cast"
            }
        }
        TextButton(onClick = onClick, content = { Text("继续投屏") })
}
}
