/*
 * Draws comment text over a media player in sync with its playback position. update attaches a
 * Player listener and rebuilds the layout when the comments, settings or fullscreen mode change.
 * onSizeChanged also rebuilds, because the lane count depends on the view's height. onDraw draws
 * each placement that is visible at the current position, and release, which also runs on detach,
 * unhooks the listener.
 */
package com.galtedex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import androidx.media3.common.Player

internal class DanmakuView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private var comments: List<DanmakuComment> = emptyList()
    private var prefs = DanmakuSettings()
    private var layout: List<DanmakuPlacement> = emptyList()
    private var player: Player? = null
    private var immersive = false
    private var top = 0f
    /**
     * Vertical offset of lane 0 and the step between lanes, in pixels, both set by rebuild.
     */
    private var line = 0f

    private val listener = object : Player.Listener {
        // Any player event, such as a seek or a pause, triggers a redraw, so the frame matches the
        // new position even while playback is stopped.
        override fun onEvents(player: Player, events: Player.Events) = invalidate()
    }

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun update(player: Player, items: List<DanmakuComment>, settings: DanmakuSettings, fullscreen: Boolean) {
        if (this.player !== player) {
            this.player?.removeListener(listener)
            this.player = player
            player.addListener(listener)
        }
        if (comments != items || prefs != settings || immersive != fullscreen) {
            comments = items
            prefs = settings.normalized()
            immersive = fullscreen
            rebuild()
        }
        invalidate()
    }

    private fun rebuild() {
        val metrics = resources.displayMetrics
        val density = metrics.density
        paint.textSize = if (immersive) 20f * metrics.scaledDensity * prefs.fontScale else 16f * metrics.scaledDensity * prefs.fontScale
        paint.setShadowLayer(2f * density, 0f, density, Color.BLACK)
        top = if (immersive) 52f * density else 38f * density
        line = paint.fontSpacing + 6f * density
        val safeBottom = if (immersive) 100f * density else 48f * density
        // Example: at density 2, a 1000px-high view that is not fullscreen has top 76 and
        // safeBottom 96. With a 50px line, 828/50 truncates to 16 lanes. A view that is too short
        // gets 0 lanes rather than a negative count.
        val lanes = ((height - top - safeBottom) / line).toInt().coerceAtLeast(0)
        layout = layoutDanmaku(comments, prefs, width.toFloat(), lanes, 24f * density) { paint.measureText(it) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = player ?: return
        if (!prefs.enabled) return
        val position = current.currentPosition.coerceAtLeast(0L)
        layout.forEach { placement ->
            if (placement.visible(position)) {
                paint.color = if (prefs.colored) runCatching { Color.parseColor(placement.comment.color) }.getOrDefault(Color.WHITE) else Color.WHITE
                // This is set after the color because setting the color also replaces the alpha;
                // an opacity of 0.5 gives 127.
                paint.alpha = (prefs.opacity * 255f).toInt()
                // Ascent is negative, so subtracting it places the baseline where the glyph tops
                // sit at top, and each lane is one line lower.
                canvas.drawText(placement.comment.text, placement.x(position), top - paint.fontMetrics.ascent + placement.lane * line, paint)
            }
        }
        // Schedules the next frame only while playing; when paused, redraws come from the listener
        // instead.
        if (current.isPlaying) postInvalidateOnAnimation()
    }

    fun release() {
        player?.removeListener(listener)
        player = null
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
