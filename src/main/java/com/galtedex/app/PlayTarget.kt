/*
 * Holds what to play; playback counts as local when a local or offline video is set.
 */
package com.galtedex.app

data class PlayTarget(
  val local: LocalVideo? = null,
  val series: Series? = null,
  val episode: Episode? = null,
  val offline: OfflineVideo? = null,
) {
  val localPlayback: Boolean get() = local != null || offline != null
}
