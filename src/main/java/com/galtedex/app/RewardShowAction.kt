/*
 * Records an impression on the telemetry attempt only when session.impression() returns true; a
 * false return records nothing.
 */
package com.galtedex.app

internal class RewardShowAction(
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt
) : Function0<Unit> {

    override fun invoke() {
        if (session.impression()) {
            trace.emit("impression")
        }
    }
}
