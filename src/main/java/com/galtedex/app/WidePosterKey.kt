/*
 * Keys a derived wide poster by its source bitmap and target width.
 */
package com.galtedex.app

import android.graphics.Bitmap

internal data class WidePosterKey(val base: Bitmap, val width: Int)
