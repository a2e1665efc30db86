/*
 * Gives each PosterPageSession its own PosterPagePreviews, kept across recompositions by remember,
 * and exposes it to content through LocalPagePosters. A new session starts with no samples.
 */
package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

// Page-scoped poster previews; null outside a PosterPageSession.
val LocalPagePosters = staticCompositionLocalOf<PosterPagePreviews?> { null }

@Composable
fun PosterPageSession(content: @Composable () -> Unit) {
    val previews = remember { PosterPagePreviews() }
    CompositionLocalProvider(LocalPagePosters provides previews, content = content)
}
