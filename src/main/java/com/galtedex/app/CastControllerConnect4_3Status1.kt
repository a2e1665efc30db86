package com.galtedex.app

/**
 * Returns whatever state reports for the device; exceptions are not caught here.
 */
internal suspend fun castControllerConnect4_3Status1(commands: DlnaClient, device: DlnaDevice) = commands.status(device)
