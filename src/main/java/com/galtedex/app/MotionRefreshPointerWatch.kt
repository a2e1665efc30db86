/*
 * Watches one gesture until every pointer is lifted. The first down is caught in the Initial pass
 * even if it was already consumed, and Final-pass events are then followed.
 */
package com.galtedex.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.motionRefreshPointerWatch(currentSettle: androidx.compose.runtime.State<(Boolean) -> Unit>) {
    try {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var event = awaitPointerEvent(PointerEventPass.Final)
        while (event.changes.any { it.pressed }) {
            event = awaitPointerEvent(PointerEventPass.Final)
        }
    } finally {
        // Runs on normal end and on cancellation alike, so settle(false) is always called.
        currentSettle.value(false)
    }
}
