package com.galtedex.app

import androidx.compose.runtime.MutableState

/** Creates the player's back action. */
/** While a TV plays this media, back first asks whether to leave (leaving); otherwise it goes back at once. */
fun requestBack(cast: CastState, back: () -> Unit, leaving: MutableState<Boolean>) {
    if (cast.device != null && cast.playing) leaving.value = true else back()
}

fun requestBackAction(cast: CastState, back: () -> Unit, leaving: MutableState<Boolean>): () -> Unit =
    { requestBack(cast, back, leaving) }
