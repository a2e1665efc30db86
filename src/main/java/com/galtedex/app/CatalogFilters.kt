/*
 * Filter choices for one category; each of the four lists defaults to the same single entry.
 */
package com.galtedex.app

data class CatalogFilters(
    val category: String,
    val genres: List<String> = listOf("全部"),
    val regions: List<String> = listOf("全部"),
    val languages: List<String> = listOf("全部"),
    val years: List<String> = listOf("全部")
)
