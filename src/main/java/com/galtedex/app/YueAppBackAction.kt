package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class YueAppBackAction(
  private val mediaNavigation: MediaNavigation,
  private val stack: SnapshotStateList<String>,
  private val route: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // Back handling delegates to back with the shared navigation state.
    back(mediaNavigation, stack, route)
  }
}
