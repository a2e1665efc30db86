package com.galtedex.app

/** Applies a danmaku setting through the given DanmakuState. */
fun danmakuUpdate(state: DanmakuState): (DanmakuSettings) -> Unit = { state.update(it) }
