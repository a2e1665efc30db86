package com.galtedex.app

import android.app.Activity

import kotlin.jvm.internal.Ref

internal class RewardArrivedAction(
    private val activity: Activity,
    private val session: AdSession,
    private val valid: Boolean,
    private val rewarded: Ref.BooleanRef,
    private val trace: AdTelemetry.Attempt
) : Function0<Unit> {

    override fun invoke() {
        // Benefits are granted only when ads are allowed and the session accepts the reward.
        if (YueAds.allowed(activity) && session.reward(valid)) {
            // Set first, because this flag alone makes RewardCloseAction report REWARDED.
            rewarded.element = true
            AdBenefits.grant(activity.applicationContext)
            trace.emit("reward_valid")
            return
        }

        // Report rewards the provider marked as invalid.
        if (!valid) {
            // A valid reward refused by allowed() or the session emits nothing.
            trace.emit("reward_invalid")
        }
    }
}
