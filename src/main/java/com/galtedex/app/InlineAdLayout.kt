/*
 * Sizes inline ad views from a 16:9 media height, an aspect scaled from the source, and a template
 * height cap.
 */
package com.galtedex.app

import kotlin.math.ceil
import kotlin.math.min

object InlineAdLayout {
    /**
     * Long arithmetic avoids overflow, and width 320 gives 180.
     */
    fun mediaHeight(width: Int): Int = (width.coerceAtLeast(1) * 9L / 16L).toInt().coerceAtLeast(1)

    fun scaledHeight(width: Int, sourceWidth: Int, sourceHeight: Int): Int =
        ceil(width.toDouble() * sourceHeight.coerceAtLeast(1) / sourceWidth.coerceAtLeast(1))
            .toInt()
            .coerceAtLeast(1)

    /**
     * The cap is the smaller of 4/5 of the width or media height plus 96dp, so width 1080 at
     * density 3 gives min(864, 607 + 288) = 864.
     */
    fun maxTemplateHeight(width: Int, density: Float): Int =
        min((width * 4L / 5).toInt(), mediaHeight(width) + (96 * density).toInt())

    fun fitsTemplate(width: Int, height: Int, density: Float): Boolean =
        width > 0 && height > 0 && height <= maxTemplateHeight(width, density)
}
