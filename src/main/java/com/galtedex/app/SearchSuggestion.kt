/*
 * Holds one search suggestion: a title, the id of its series and a cover URL.
 */
package com.galtedex.app

data class SearchSuggestion(
    val title: String,
    val seriesId: String,
    val coverUrl: String,
)
