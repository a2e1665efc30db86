package com.galtedex.app

import android.graphics.Bitmap

/**
 * One key per base bitmap and target width.
 */
private data class WidePosterKey(val base: Bitmap, val width: Int)
