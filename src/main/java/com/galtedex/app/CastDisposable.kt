/*
 * Closes the cast controller when the Compose effect that returned this is disposed.
 */
package com.galtedex.app

import androidx.compose.runtime.DisposableEffectResult

class CastDisposable(private val castController: CastController) : DisposableEffectResult {
    override fun dispose() = castController.close()
}
