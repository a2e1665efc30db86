package com.galtedex.app

import kotlin.jvm.internal.Ref

internal suspend fun castConnectRelease(stopped: Ref.BooleanRef, selected: Ref.ObjectRef<DlnaClient?>, device: DlnaDevice) {
    // stopped is false if selected is null or stop throws; nothing propagates.
    stopped.element = runCatching { selected.element!!.stop(device) }.isSuccess
}
