/*
 * Lazy-list item body that draws the hot-search section heading, whose link text is wired to the
 * rankings callback.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class RankingsHeading(
    private val rankings: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        composer.bridge { SectionHeading("热搜榜", "完整榜单 ›", rankings) }
    }
}
