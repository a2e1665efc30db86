package com.galtedex.app

/**
 * Returns whatever state reports for the device; exceptions are not caught here.
 */
internal suspend fun castConnectStatus(commands: DlnaClient, device: DlnaDevice) = commands.status(device)
