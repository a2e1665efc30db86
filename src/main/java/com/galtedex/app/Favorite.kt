/*
 * Immutable record of a favorite's id, title and cover image URL.
 */
package com.galtedex.app

data class Favorite(val id: String, val title: String, val coverUrl: String)
