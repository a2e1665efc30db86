package com.galtedex.app

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun runRefreshCycle(
  hold: suspend () -> Unit,
  refresh: suspend () -> Unit,
  reset: suspend () -> Unit,
) {
  // hold runs alongside refresh and is cancelled once refresh ends; reset always runs last.
  try {
    coroutineScope {
      val presentation = launch { hold() }
      try {
        refresh()
      } finally {
        // Waiting for hold to finish cancelling keeps reset from overlapping it, even when refresh
        // throws.
        presentation.cancelAndJoin()
      }
    }
  } finally {
    reset()
  }
}
