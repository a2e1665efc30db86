package com.galtedex.app

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so none reach the content underneath.
internal object ConsumePointerEvents4 : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops until cancelled and consumes every pointer's change, so multi-touch events are
            // swallowed too.
            while (true) { for (c in awaitPointerEvent().changes) { c.consume() } }
        }
    }
}
