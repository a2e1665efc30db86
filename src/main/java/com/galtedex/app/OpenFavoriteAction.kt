/*
 * Opens a favorite's detail by passing its id to the detail callback.
 */
package com.galtedex.app

class OpenFavoriteAction(
    private val detail: (String) -> Unit,
    private val row: Favorite,
) : () -> Unit {
    override fun invoke() {
        detail(row.id)
    }
}
