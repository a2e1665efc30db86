package com.galtedex.app

import androidx.compose.runtime.MutableState

/** Creates the player's back action. */
fun requestBackAction(cast: CastState, back: () -> Unit, leaving: MutableState<Boolean>): () -> Unit =
    { requestBack(cast, back, leaving) }
