package com.galtedex.app

import kotlin.jvm.internal.Ref

internal suspend fun castConnectRelease(stopped: Ref.BooleanRef, nextClient: Ref.ObjectRef<DlnaClient?>, device: DlnaDevice) {
    // stopped is false if nextClient is null or stop throws; nothing propagates.
    stopped.element = runCatching { nextClient.element!!.stop(device) }.isSuccess
}
