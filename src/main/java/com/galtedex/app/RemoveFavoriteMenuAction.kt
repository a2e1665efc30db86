/*
 * Does the same as RemoveFavoriteAction: it stores the row in the shared remove state and
 * overwrites any pending value.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState

class RemoveFavoriteMenuAction(
    private val row: Favorite,
    private val remove: MutableState<Favorite?>,
) : () -> Unit {
    override fun invoke() {
        remove.value = row
    }
}
