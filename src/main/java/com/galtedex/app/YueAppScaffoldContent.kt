/*
 * Renders the app shell as a composable lambda: a navigation scaffold whose selected tab follows
 * the current route, with a snackbar slot and a content box. The content switches on route.value
 * through SegmentContent. Each route's screen is wrapped in the SaveableStateHolder, keyed by the
 * route string, so its saved UI state survives switching away and back. The shared states and
 * callbacks held by the class are forwarded unchanged to PosterRoute, which builds the screen for
 * the target.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class YueAppScaffoldContent(
  private val route: MutableState<String>,
  private val tabs: List<String>,
  private val stack: SnapshotStateList<String>,
  private val snackbar: SnackbarHostState,
  private val screenStates: SaveableStateHolder,
  private val api: YueApi,
  private val seriesId: MutableState<String?>,
  private val mediaNavigation: MediaNavigation,
  private val store: LocalStore,
  private val offline: OfflineLibrary,
  private val theaterCategory: MutableState<String>,
  private val theaterEntry: MutableIntState,
  private val localVersion: Int,
  private val onImport: () -> Unit,
  private val onLocalChanged: () -> Unit,
  private val dark: MutableState<Boolean>,
  private val appearance: SharedPreferences,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // A route outside tabs yields null, so the scaffold gets no selected tab.
    val selected = route.value.takeIf { it in tabs }
    // Keyed on the route state object rather than its value, so the same TabRoute is reused across
    // route changes.
    val navigation = remember(route) {
      TabRoute(
        stack = stack,
        route = route,
      )
    }
    NavigationScaffold(
      selected = selected,
      navigation = navigation,
      snackbar = { SnackbarSlot(snackbar)() },
    ) {
      // These routes get horizontal padding; the others are drawn edge to edge.
      val padded = listOf("local", "favorites", "follow", "history", "settings", "privacy").contains(route.value)
      Box(
        Modifier
          .fillMaxSize()
          .padding(horizontal = if (padded) 16.dp else 0.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        SegmentContent(targetState = route.value) { target ->
          screenStates.SaveableStateProvider(target) {
            // PosterRoute returns a composable that is invoked at once to draw the target screen.
            PosterRoute(
              target,
              api,
              seriesId,
              mediaNavigation,
              route,
              store,
              offline,
              theaterCategory,
              theaterEntry,
              localVersion,
              onImport,
              onLocalChanged,
              dark,
              appearance,
              stack,
            )()
          }
        }
      }
    }
  }

}
