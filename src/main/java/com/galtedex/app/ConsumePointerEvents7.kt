package com.galtedex.app

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so none reach the content underneath.
internal object ConsumePointerEvents7 : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Never returns on its own; cancelling the pointerInput coroutine is the only exit.
            while (true) { for (c in awaitPointerEvent().changes) { c.consume() } }
        }
    }
}
