/*
 * Shows an ad creative at its source size and scales it uniformly to fill the available width.
 * onMeasure measures the creative at its source dimensions and sizes this layout to the full
 * width, taking its height from InlineAdLayout.scaledHeight. onLayout places the creative at the
 * origin and scales it by the ratio of the widths.
 */
package com.galtedex.app

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class FullWidthAdLayout(
    context: Context,
    private val creative: View,
    private val sourceWidth: Int,
    private val sourceHeight: Int
) : FrameLayout(context) {
    init {
        addView(creative)
        clipChildren = true
        clipToPadding = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        // A source width that is zero or negative falls back to the available width, which gives a
        // scale of 1.
        val contentWidth = sourceWidth.takeIf { it > 0 } ?: availableWidth
        creative.measure(
            View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
            if (sourceHeight > 0) View.MeasureSpec.makeMeasureSpec(sourceHeight, View.MeasureSpec.EXACTLY) else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        setMeasuredDimension(availableWidth, resolveSize(InlineAdLayout.scaledHeight(availableWidth, contentWidth, creative.measuredHeight), heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        creative.layout(0, 0, creative.measuredWidth, creative.measuredHeight)
        creative.pivotX = 0f
        creative.pivotY = 0f
        // Pivots of 0 keep the scaled creative anchored at the top left; for example, a width of
        // 1080 over 320 gives 3.375.
        val scale = width.toFloat() / creative.measuredWidth.coerceAtLeast(1)
        creative.scaleX = scale
        creative.scaleY = scale
    }
}
