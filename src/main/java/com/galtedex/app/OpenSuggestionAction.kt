/*
 * Click handler that hides the soft keyboard, if a controller exists, then passes the suggestion's
 * series id to detail.
 */
package com.galtedex.app

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class OpenSuggestionAction(
    private val keyboard: SoftwareKeyboardController?,
    private val detail: (String) -> Unit,
    private val suggestion: SearchSuggestion,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        detail(suggestion.seriesId)
    }
}
