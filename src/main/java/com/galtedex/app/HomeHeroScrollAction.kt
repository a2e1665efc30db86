package com.galtedex.app

import androidx.compose.foundation.pager.PagerState

internal class HomeHeroScrollAction(
    private val pager: PagerState,
    private val index: Int,
) {
    /**
     * Suspends until the animation finishes or the calling coroutine is cancelled.
     */
    suspend operator fun invoke() {
        pager.animateScrollToPage(index)
    }
}

/** Animates the hero pager to the page of [index]. */
internal suspend fun PagerState.scrollHeroPage(index: Int) = HomeHeroScrollAction(this, index)()
