/*
 * Adapts a snackbar host state into a composable slot that renders a SnackbarHost for it.
 */
package com.galtedex.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class SnackbarSlot(private val snackbar: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbar)
    }
}
