/*
 * Applies the player's presentation to the activity window: orientation, system bar colors,
 * edge-to-edge layout, display cutout mode and system bar visibility. Every one of these comes
 * from the fullscreen flag as read through readFullscreen. Nothing happens unless foreground is
 * true and an activity is present, and the scope argument is not read.
 */
package com.galtedex.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.CoroutineScope

internal class PlayerPresentationWindowEffect(
    private val foreground: Boolean,
    private val activity: Activity?,
    private val fullscreen: MutableState<Boolean>,
    private val portraitFullscreen: MutableState<Boolean>,
    private val pageColor: State<Int>,
    private val originalCutoutMode: Int?,
    private val lightBars: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (foreground) {
            activity?.apply {
                // Outside fullscreen the screen is locked to portrait. In fullscreen it follows
                // the sensor, in portrait when the portrait-fullscreen flag holds and in landscape
                // otherwise.
                requestedOrientation = if (!readFullscreen(fullscreen)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else if (isPortraitFullscreen(portraitFullscreen)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                // Both system bars share one color: black in fullscreen, otherwise the page color.
                val systemBarColor = if (readFullscreen(fullscreen)) Color.Black.toArgb() else pageColorValue(pageColor)
                window.statusBarColor = systemBarColor
                window.navigationBarColor = systemBarColor
                // In fullscreen the content draws under the system bars; otherwise the window
                // insets the content to fit them.
                WindowCompat.setDecorFitsSystemWindows(window, !readFullscreen(fullscreen))
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode = if (readFullscreen(fullscreen)) {
                        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30, so older
                        // releases use SHORT_EDGES.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        } else {
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        }
                    } else {
                        // Leaving fullscreen restores the saved cutout mode, or DEFAULT when none
                        // was captured.
                        originalCutoutMode ?: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                    }
                }
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                // Light bar icons are only asked for outside fullscreen, where the bars take the
                // page color rather than black.
                insetsController.isAppearanceLightStatusBars = !readFullscreen(fullscreen) && lightBarsValue(lightBars)
                insetsController.isAppearanceLightNavigationBars = !readFullscreen(fullscreen) && lightBarsValue(lightBars)
                // While the bars are hidden, a swipe shows them for a short time. They are hidden
                // in fullscreen and shown otherwise.
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (readFullscreen(fullscreen)) insetsController.hide(WindowInsetsCompat.Type.systemBars())
                else insetsController.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
