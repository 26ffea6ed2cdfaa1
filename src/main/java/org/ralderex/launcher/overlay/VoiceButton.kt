package org.ralderex.launcher.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The floating voice button: one solid circle whose colour and word tell the voice state.
 */
class VoiceButton(context: Context) : View(context) {
    enum class State(val color: Int, val label: String) {
        Waiting(Color.rgb(100, 116, 139), "صبر"),
        Connecting(Color.rgb(180, 83, 9), "اتصال"),
        Ready(Color.rgb(21, 128, 61), "آماده"),
        Talking(Color.rgb(29, 78, 216), "صحبت"),
        GameNotPresent(Color.rgb(109, 40, 217), "بازی نیست"),
        Muted(Color.rgb(185, 28, 28), "بی\u200cصدا"),
    }

    var state = State.Waiting
        set(value) {
            field = value
            invalidate()
        }
    /**
     * This is kept apart from state, so clearing it shows whatever state was set in the meantime.
     */
    private var connectingShown = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** While connecting, the button shows that over its state. */
    fun setConnecting(connecting: Boolean) {
        connectingShown = connecting
        invalidate()
    }

    /** What the button shows now. */
    fun shownState() = if (connectingShown) State.Connecting else state

    override fun onDraw(canvas: Canvas) {
        val shown = shownState()
        paint.color = shown.color
        // The radius is half the shorter side, so the circle fits a view that is not square.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = height / 6f
        // Dropping the baseline by a third of the text size centres the label roughly. With height
        // 120 the text is 20 px and the baseline sits at 66.7.
        canvas.drawText(shown.label, width / 2f, height / 2f + paint.textSize / 3f, paint)
    }
}
