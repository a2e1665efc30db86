/*
 * Remembers requested cursors and returns the received one only if it is non-blank and not yet
 * requested.
 */
package com.galtedex.app

class PageCursorTrail {
  private val completed = mutableSetOf<String>()

  fun reset() = completed.clear()

  fun advance(requested: String, received: String?): String? {
    completed += requested
    return received?.takeIf { it.isNotBlank() && it !in completed }
  }
}
