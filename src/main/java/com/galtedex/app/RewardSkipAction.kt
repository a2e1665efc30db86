/*
 * Emits a skip event on the telemetry attempt when invoked.
 */
package com.galtedex.app

internal class RewardSkipAction(
    private val trace: AdTelemetry.Attempt
) : Function0<Unit> {

    override fun invoke() {
        trace.emit("skip")
    }
}
