package com.galtedex.app

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/** The media area of a native ad card: full width and 16:9 high, its children filling it. */
internal class LandscapeAdMedia(activity: Activity) : FrameLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(InlineAdLayout.mediaHeight(width), View.MeasureSpec.EXACTLY),
        )
    }
}
