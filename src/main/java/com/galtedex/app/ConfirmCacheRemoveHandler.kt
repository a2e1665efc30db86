/*
 * A function object that stores the given offline videos in shared state, marking them as waiting
 * for removal confirmation.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState

// 缓存删除确认回调：记下待确认删除的离线视频列表。
internal class ConfirmCacheRemoveHandler(
    private val confirmCacheRemove: MutableState<List<OfflineVideo>?>
) : (List<OfflineVideo>) -> Unit {
    override fun invoke(it: List<OfflineVideo>) {
        confirmCacheRemove.value = it
    }
}
