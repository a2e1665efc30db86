/*
 * Composable body that draws a suggestion's cover and title at full width. The click handler
 * arrives as the first invocation argument, so the caller decides what tapping the card does.
 */
package com.galtedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class SuggestionCard(
    private val suggestion: SearchSuggestion,
) : (() -> Unit, Composer, Int) -> Unit {
    override fun invoke(
        open: () -> Unit,
        composer: Composer,
        changed: Int,
    ) {
        composer.bridge { MediaTitle(
            suggestion.coverUrl,
            suggestion.title,
            Modifier
                .fillMaxWidth()
                .clickable(onClick = open),
        ) }
    }
}
