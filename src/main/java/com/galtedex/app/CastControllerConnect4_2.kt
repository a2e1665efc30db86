package com.galtedex.app

/**
 * Failures from play propagate to the caller; nothing is caught here.
 */
internal suspend fun castControllerConnect4_2(commands: DlnaClient, device: DlnaDevice) {
    commands.play(device)
}
