/*
 * Renders the privacy-policy title as a lazy list item, calling ScreenTitle inside composer.bridge
 * with a back arrow wired to back.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class PrivacyScreenTitle(
    private val back: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) = composer.bridge {
        ScreenTitle("隐私政策与用户协议", null, "←", back)
    }
}
