package org.ralderex.launcher.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import org.ralderex.launcher.R
import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.ServerConfig

/**
 * The mini-map window: the map around the player at one block a pixel, the player's marker and
 * the waypoint that a long press sets.
 */
class MiniMapView(context: Context) : View(context) {
    private var state: HudState? = null
    private var image: MapSnapshotImage? = null
    private var waypoint: Waypoint? = null
    private val worldMap = context.getDrawable(R.drawable.pm_world_map)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var touchX = 0f
    private var touchY = 0f

    init {
        setOnLongClickListener {
            // With no state yet there is nothing to place a waypoint on, and returning false
            // leaves the long press unconsumed.
            val current = state ?: return@setOnLongClickListener false
            waypoint = Waypoint(current.world, worldX(current, touchX), worldZ(current, touchY))
            invalidate()
            true
        }
    }

    internal fun show(state: HudState, image: MapSnapshotImage?) {
        this.state = state
        this.image = image
        invalidate()
    }

    /**
     * The view centre is the player's position at one block a pixel. With width 200 and player x
     * 100, a touch at view x 150 is world x 150, and viewX maps it back to 150.
     */
    private fun worldX(state: HudState, viewX: Float) = state.x + viewX - width / 2f
    private fun worldZ(state: HudState, viewY: Float) = state.z + viewY - height / 2f
    private fun viewX(state: HudState, worldX: Float) = worldX - state.x + width / 2f
    private fun viewY(state: HudState, worldZ: Float) = worldZ - state.z + height / 2f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A long click carries no position, so the last touch position is kept here for the
        // long-click listener.
        touchX = event.x
        touchY = event.y
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val state = state ?: return
        val image = image
        // The snapshot is drawn only when it covers the player in the same world. Otherwise the
        // built-in world drawable is stretched over the server's map bounds.
        if (image != null && image.contains(state.world, state.x, state.z)) {
            val bounds = RectF(
                viewX(state, image.minWorldX), viewY(state, image.minWorldZ),
                viewX(state, image.maxWorldX), viewY(state, image.maxWorldZ),
            )
            // A null source rectangle draws the whole bitmap, stretched over the world span the
            // image covers.
            canvas.drawBitmap(image.bitmap, null, bounds, null)
        } else {
            worldMap?.setBounds(
                viewX(state, ServerConfig.mapMinX).toInt(), viewY(state, ServerConfig.mapMinZ).toInt(),
                viewX(state, ServerConfig.mapMaxX).toInt(), viewY(state, ServerConfig.mapMaxZ).toInt(),
            )
            worldMap?.draw(canvas)
        }
        // A waypoint is drawn only while the player is in the world where it was set.
        waypoint?.takeIf { it.world == state.world }?.let {
            paint.color = Color.YELLOW
            canvas.drawCircle(viewX(state, it.worldX), viewY(state, it.worldZ), 6f, paint)
        }
        // The marker is an arrow around the player's spot, its tip 10 pixels ahead of it.
        canvas.save()
        // The arrow turns about the view centre: yaw 0 gives 180 degrees and yaw 90 gives 270.
        canvas.rotate(playerYawToMapRotation(state.yaw), width / 2f, height / 2f)
        paint.color = Color.WHITE
        canvas.drawPath(Path().apply {
            moveTo(width / 2f, height / 2f - 10f)
            lineTo(width / 2f - 6f, height / 2f + 6f)
            lineTo(width / 2f + 6f, height / 2f + 6f)
            close()
        }, paint)
        // This drops the rotation so it does not carry into later drawing on this canvas.
        canvas.restore()
    }
}
