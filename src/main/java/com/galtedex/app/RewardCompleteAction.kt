/*
 * Emits a video_complete event on the telemetry attempt when invoked.
 */
package com.galtedex.app

internal class RewardCompleteAction(
    private val trace: AdTelemetry.Attempt
) : Function0<Unit> {

    override fun invoke() {
        trace.emit("video_complete")
    }
}
