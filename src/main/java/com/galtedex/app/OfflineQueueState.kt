/*
 * Offline queue flags, paused and not waiting for network by default.
 */
package com.galtedex.app

data class OfflineQueueState(
    val waitingForNetwork: Boolean = false,
    val paused: Boolean = true
)
