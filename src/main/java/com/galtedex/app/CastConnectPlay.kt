/*
 * Sends a play command to the given device through the client.
 */
package com.galtedex.app

internal suspend fun castConnectPlay(commands: DlnaClient, device: DlnaDevice) {
    commands.play(device)
}
