package com.galtedex.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

// Latest frame of one poster load, with its reader count and running job.
internal class PosterWatch<T>(initial: PosterFrame<T>) {
    val frames = MutableStateFlow(initial)
    var work: Job? = null
    /**
     * Volatile so a count written on one thread is seen by others.
     */
    @Volatile var readers = 0
}
