/*
 * Draws a small stroked line icon, picked by a kind string, that stretches to fill whatever size
 * the view is laid out at. The shapes are recorded once, at construction, into a Picture on a 24
 * by 24 unit grid. onDraw then scales the canvas so that grid covers the view and replays the
 * recording. A private polyline helper turns flat lists of x/y pairs into open paths, and every
 * shape shares one rounded stroke paint in the tint colour. Since kind and tint are read only
 * while recording, changing the icon means creating a new view.
 */
package com.example.devicecontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.RectF
import android.view.View

/**
 * The shield is both the default kind and the fallback for any kind string that drawKind does not
 * match.
 */
class LineIcon @JvmOverloads constructor(context: Context, private val kind: String = "shield", private val tint: Int = Palette.green) : View(context) {
    /**
     * This initializer runs after the constructor properties kind and tint are set, so drawKind
     * already sees them. The 24 by 24 recording bounds match the grid that every shape in drawKind
     * uses.
     */
    private val picture = Picture().also { drawKind(it.beginRecording(24, 24)); it.endRecording() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The save and restore pair keeps the scale from leaking into anything drawn on this
        // canvas later.
        canvas.save()
        // The factors are computed separately per axis, so the icon does not keep its aspect
        // ratio. For example, a 48 by 36 view scales by 2 and 1.5, and the stroke thickens by the
        // same factors.
        canvas.scale(width / 24f, height / 24f)
        canvas.drawPicture(picture)
        canvas.restore()
    }

    private fun drawKind(c: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.STROKE
            // This width is in grid units, so it scales with the view along with the shapes.
            strokeWidth = 1.65f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        when (kind) {
            "release" -> {
                c.line(paint, 10f, 4f, 4f, 4f, 4f, 20f, 10f, 20f)
                c.line(paint, 10f, 12f, 21f, 12f)
                c.line(paint, 17f, 8f, 21f, 12f, 17f, 16f)
            }
            "device", "phone" -> {
                c.drawRoundRect(RectF(6f, 2f, 18f, 22f), 3f, 3f, paint)
                c.line(paint, 10f, 5f, 14f, 5f)
                c.drawCircle(12f, 18.5f, .6f, paint)
            }
            "storage" -> {
                c.drawRoundRect(RectF(3f, 3f, 21f, 21f), 3f, 3f, paint)
                c.line(paint, 3f, 14f, 21f, 14f)
                c.drawCircle(16f, 18f, .5f, paint)
            }
            "home" -> {
                c.line(paint, 3f, 11f, 12f, 3f, 21f, 11f)
                c.line(paint, 5f, 10f, 5f, 21f, 10f, 21f, 10f, 15f, 14f, 15f, 14f, 21f, 19f, 21f, 19f, 10f)
            }
            "camera" -> {
                c.line(paint, 3f, 7f, 7f, 7f, 9f, 4f, 15f, 4f, 17f, 7f, 21f, 7f, 21f, 20f, 3f, 20f, 3f, 7f)
                c.drawCircle(12f, 13f, 4f, paint)
            }
            "battery" -> {
                c.drawRoundRect(RectF(2f, 6f, 20f, 18f), 2f, 2f, paint)
                c.line(paint, 23f, 10f, 23f, 14f)
                c.line(paint, 6f, 10f, 6f, 14f)
                c.line(paint, 10f, 10f, 10f, 14f)
                c.line(paint, 14f, 10f, 14f, 14f)
            }
            "apps" -> {
                // This nested loop draws four 7 by 7 squares at (3,3), (3,14), (14,3) and (14,14),
                // which leaves a 4-unit gap between them.
                listOf(3f, 14f).forEach { x -> listOf(3f, 14f).forEach { y -> c.drawRoundRect(RectF(x, y, x + 7f, y + 7f), 2f, 2f, paint) } }
            }
            "call" -> {
                val p = Path()
                p.moveTo(5f, 3f)
                p.lineTo(9f, 3f)
                p.lineTo(10f, 8f)
                p.lineTo(7f, 10f)
                p.quadTo(9f, 15f, 14f, 17f)
                p.lineTo(16f, 14f)
                p.lineTo(21f, 15f)
                p.lineTo(21f, 19f)
                p.quadTo(21f, 22f, 17f, 21f)
                p.quadTo(4f, 18f, 3f, 6f)
                p.quadTo(3f, 3f, 5f, 3f)
                c.drawPath(p, paint)
            }
            "lock" -> {
                c.drawRoundRect(RectF(4f, 10f, 20f, 22f), 3f, 3f, paint)
                // The arc sweeps clockwise from 180 degrees through the top of the oval to 360. In
                // y-down canvas coordinates that traces only the upper half, which forms the
                // shackle above the body.
                c.drawArc(RectF(7f, 2f, 17f, 15f), 180f, 180f, false, paint)
                c.line(paint, 12f, 15f, 12f, 18f)
            }
            "chevron" -> c.line(paint, 9f, 6f, 15f, 12f, 9f, 18f)
            "back" -> { c.line(paint, 19f, 12f, 5f, 12f); c.line(paint, 10f, 7f, 5f, 12f, 10f, 17f) }
            "arrow" -> { c.line(paint, 4f, 12f, 20f, 12f); c.line(paint, 15f, 7f, 20f, 12f, 15f, 17f) }
            "check" -> c.line(paint, 5f, 12f, 10f, 17f, 19f, 7f)
            "history" -> { c.drawCircle(12f, 12f, 9f, paint); c.line(paint, 12f, 6f, 12f, 12f, 16f, 15f) }
            "message" -> {
                c.drawRoundRect(RectF(3f, 3f, 21f, 18f), 3f, 3f, paint)
                c.line(paint, 6f, 18f, 6f, 22f, 11f, 18f)
                c.line(paint, 7f, 8f, 17f, 8f)
                c.line(paint, 7f, 12f, 14f, 12f)
            }
            "plus" -> { c.line(paint, 12f, 5f, 12f, 19f); c.line(paint, 5f, 12f, 19f, 12f) }
            "info" -> { c.drawCircle(12f, 12f, 9f, paint); c.line(paint, 12f, 11f, 12f, 17f); c.drawCircle(12f, 7f, .4f, paint) }
            "refresh", "reset" -> { c.drawArc(RectF(4f, 4f, 20f, 20f), 25f, 295f, false, paint); c.line(paint, 14f, 3f, 20f, 4f, 20f, 10f) }
            "location" -> { val p = Path(); p.moveTo(12f, 22f); p.cubicTo(8f, 17f, 4f, 12f, 4f, 8.5f); p.cubicTo(4f, -1f, 20f, -1f, 20f, 8.5f); p.cubicTo(20f, 12f, 16f, 17f, 12f, 22f); p.close(); c.drawPath(p, paint); c.drawCircle(12f, 8.5f, 2.5f, paint) }
            "online" -> { c.drawArc(RectF(2f, 4f, 22f, 24f), 220f, 100f, false, paint); c.drawArc(RectF(6f, 9f, 18f, 21f), 220f, 100f, false, paint); c.drawCircle(12f, 18f, 1f, paint) }
            "account" -> { c.drawCircle(12f, 7f, 4f, paint); c.drawArc(RectF(4f, 14f, 20f, 27f), 180f, 180f, false, paint) }
            "package" -> { c.drawRoundRect(RectF(3f, 5f, 21f, 21f), 3f, 3f, paint); c.line(paint, 3f, 10f, 21f, 10f); c.line(paint, 9f, 5f, 9f, 10f); c.line(paint, 15f, 5f, 15f, 10f) }
            "controls" -> { c.line(paint, 5f, 3f, 5f, 7f); c.line(paint, 5f, 13f, 5f, 21f); c.drawCircle(5f, 10f, 3f, paint); c.line(paint, 12f, 3f, 12f, 12f); c.line(paint, 12f, 18f, 12f, 21f); c.drawCircle(12f, 15f, 3f, paint); c.line(paint, 19f, 3f, 19f, 5f); c.line(paint, 19f, 11f, 19f, 21f); c.drawCircle(19f, 8f, 3f, paint) }
            // "shield" and any unknown kind draw the shield
            else -> {
                // The outline runs from the top point down both sides and meets at the bottom tip
                // (12,23). Each lower side is a quadratic curve, and close() joins the left side
                // back to the start.
                val p = Path()
                p.moveTo(12f, 2f)
                p.lineTo(21f, 6f)
                p.lineTo(21f, 12f)
                p.quadTo(21f, 19f, 12f, 23f)
                p.quadTo(3f, 19f, 3f, 12f)
                p.lineTo(3f, 6f)
                p.close()
                c.drawPath(p, paint)
                // This draws the check mark inside the shield outline.
                c.line(paint, 8f, 12f, 11f, 15f, 16f, 9f)
            }
        }
    }

    // Draws one open polyline through the given x/y pairs
    private fun Canvas.line(paint: Paint, vararg values: Float) {
        val p = Path()
        // The call needs at least one pair and an even count of values. With exactly two values
        // the path holds only a moveTo and draws nothing visible.
        p.moveTo(values[0], values[1])
        // For example, the values 10,4, 4,4, 4,20, 10,20 give i = 2, 4 and 6. That makes three
        // segments, the open bracket of the release icon.
        for (i in 2 until values.size step 2) p.lineTo(values[i], values[i + 1])
        drawPath(p, paint)
    }
}
