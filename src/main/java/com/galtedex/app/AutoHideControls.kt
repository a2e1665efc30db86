/*
 * Hides visible player controls after a delay while playing or locked, unless a sheet, a drag or
 * an error keeps them open.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun autoHideControls(
    playing: Boolean,
    error: String?,
    controls: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    sheet: MutableState<String?>,
    dragging: MutableState<Float?>,
) {
    if (controls.value && (playing || locked.value) && sheet.value == null && dragging.value == null && error == null
    ) {
        // Locked mode hides sooner: 3 s, otherwise 4.5 s.
        delay(if (locked.value) 3000L else 4500L)
        controls.value = false
    }
}
