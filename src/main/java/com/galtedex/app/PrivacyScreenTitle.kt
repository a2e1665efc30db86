package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PrivacyScreenTitle(
    private val back: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The back arrow runs the supplied back callback.
        ScreenTitle("隐私政策与用户协议", null, "←", back)
    }
}
