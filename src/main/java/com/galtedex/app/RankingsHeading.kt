package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class RankingsHeading(
    private val rankings: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // rankings is passed in as the action for this heading.
        SectionHeading("热搜榜", "完整榜单 ›", rankings)
    }
}
