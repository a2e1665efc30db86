/*
 * Suspends until the lifecycle owner is resumed. It then moves to the next episode only if the
 * card is still active and the screen still targets the same item.
 */
package com.galtedex.app

import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.withResumed

internal suspend fun playerScreenWaitResumed(
    owner: LifecycleOwner,
    target: PlayTarget,
    nextEpisode: (PlayTarget) -> Unit,
    series: Series,
    next: Episode,
    activeCard: State<Boolean>,
    latestTarget: State<PlayTarget>
) {
    owner.lifecycle.withResumed {
        if (activeCard.value && latestTarget.value == target) {
            nextEpisode(PlayTarget(series = series, episode = next))
        }
    }
}
