/*
 * Marks a favorite for removal by storing it in shared state, replacing any earlier pending row.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState

class RemoveFavoriteAction(
    private val row: Favorite,
    private val remove: MutableState<Favorite?>,
) : () -> Unit {
    override fun invoke() {
        remove.value = row
    }
}
