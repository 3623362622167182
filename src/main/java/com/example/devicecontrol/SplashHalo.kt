/*
 * Draws a splash ring whose bright arc grows with arrival. Setting arrival redraws the view, so
 * animating it from 0 to 1 sweeps the arc open over the fixed ring and dot.
 */
package com.example.devicecontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// A hairline ring with an arc of up to 245° traced from -110°, plus a small
// fixed dot near the lower right of the ring.
internal class SplashHalo(context: Context) : View(context) {
    /**
     * Scales the 245° sweep: at 0.5 the arc covers 122.5°. The setter invalidates, so each change
     * triggers onDraw.
     */
    var arrival = 1f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * One Paint is reused for all three shapes, so style and colour are set again before each
     * draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = RectF()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Inset from the smaller half-dimension; in a 200×300 view cx is 100, cy is 150 and the
        // radius is 100 minus dp(context, 8).
        val radius = minOf(cx, cy) - dp(context, 8)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(context, 1).toFloat()
        paint.color = 0xFF456753.toInt()
        canvas.drawCircle(cx, cy, radius, paint)

        ring.set(cx - radius, cy - radius, cx + radius, cy + radius)
        paint.color = 0xFFBEE7D1.toInt()
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawArc(ring, -110f, 245f * arrival, false, paint)

        paint.style = Paint.Style.FILL
        paint.color = 0xFFD9BD7A.toInt()
        canvas.drawCircle(cx + 0.73f * radius, cy + radius * 0.68f, dp(context, 3).toFloat(), paint)
    }
}
