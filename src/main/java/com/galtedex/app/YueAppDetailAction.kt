/*
 * Adapts detail into a (String) -> Unit callback: the argument is the chosen series id, while
 * this.seriesId is the held state passed alongside it.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState

private class YueAppDetailAction(
  private val api: YueApi,
  private val mediaNavigation: MediaNavigation,
  private val seriesId: MutableState<String?>,
  private val route: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(seriesId: String) {
    detail(api, mediaNavigation, this.seriesId, route, seriesId)
  }
}
