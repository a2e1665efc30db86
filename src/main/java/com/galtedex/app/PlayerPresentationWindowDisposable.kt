/*
 * Puts the activity window back to its normal state when the effect is disposed. It forces
 * portrait orientation, paints both system bars with the page colour, lays content inside the
 * system bars again, restores any saved cutout mode, then shows the system bars. The bar icon
 * style follows lightBars. Both State values are read only at disposal, so the latest values
 * apply.
 */
package com.galtedex.app

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class PlayerPresentationWindowDisposable(
    private val activity: Activity?,
    private val originalCutoutMode: Int?,
    private val pageColor: State<Int>,
    private val lightBars: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // With no activity there is no window to restore, so disposal does nothing.
        if (activity == null) return

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity.window.statusBarColor = pageColor.value
        activity.window.navigationBarColor = pageColor.value
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        // A null mode means none was saved, so the current cutout setting is kept.
        originalCutoutMode?.let { mode ->
            activity.window.attributes = activity.window.attributes.apply {
                layoutInDisplayCutoutMode = mode
            }
        }

        WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
            show(WindowInsetsCompat.Type.systemBars())
            isAppearanceLightStatusBars = lightBars.value
            isAppearanceLightNavigationBars = lightBars.value
        }
    }
}
