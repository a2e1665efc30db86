/*
 * Fills a lazy list item with ProfileGroup, building MineProfileGroupContent from the same
 * callbacks and library and invoking it with the group's receiver as scope.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MineProfileItem(
    private val favorites: () -> Unit,
    private val settings: () -> Unit,
    private val library: OfflineLibrary
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = ProfileGroup { MineProfileGroupContent(favorites, settings, library)(this) }
}
