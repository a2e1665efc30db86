/*
 * Emits a click event on the telemetry attempt when invoked.
 */
package com.galtedex.app

internal class FullscreenBarClickAction(
    private val trace: AdTelemetry.Attempt
) : Function0<Unit> {

    override fun invoke() {
        trace.emit("click")
    }
}
