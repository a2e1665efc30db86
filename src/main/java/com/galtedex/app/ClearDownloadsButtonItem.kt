/*
 * Shows a full-width outlined button in a lazy list. Its click only sets the shared clearDownloads
 * flag to true, and the code that reads that state does the clearing.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 清空下载按钮：点击后把 clearDownloads 置为 true。
internal class ClearDownloadsButtonItem(
    private val clearDownloads: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The click lambda is remembered with no keys, so one instance survives recompositions. It
        // writes to the state holder itself, and nothing here sets the flag back to false.
        OutlinedButton(
            onClick = remember { { clearDownloads.value = true } },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            content = `ComposableSingletons$MainActivityKt`.`lambda$249913039`
        )
    }
}
