/*
 * Asks the client to seek the device to the startAt position.
 */
package com.galtedex.app

internal suspend fun castConnectSeek(commands: DlnaClient, device: DlnaDevice, startAt: Long) {
    commands.seek(
        device,
        startAt
    )
}
