/*
 * Draws the suggestion at the given index as a MediaCard with its title and cover URL.
 * suggestionClick gets the keyboard, the detail callback and the item to build the tap handler,
 * and searchSuggestionCover gets the item to build the card content.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController

class SearchSuggestionContent(
    private val items: List<SearchSuggestion>,
    private val keyboard: SoftwareKeyboardController?,
    private val detail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MediaCard(
            title = item.title,
            cover = item.coverUrl,
            onClick = suggestionClick(
                keyboard = keyboard,
                detail = detail,
                item = item
            ),
            content = searchSuggestionCover(item)
        )
    }
}
