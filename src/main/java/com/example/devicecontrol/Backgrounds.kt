package com.example.devicecontrol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import kotlin.math.roundToInt

fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

// Same JVM signature as the extension above, hence its own JVM name.
@JvmName("dpOf")
fun dp(context: Context, value: Int): Int = context.dp(value)

/** A filled shape with corners of [radiusDp]; [stroke] adds a 1dp outline in that colour. */
fun rounded(color: Int, radiusDp: Int, context: Context, stroke: Int? = null) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = context.dp(radiusDp).toFloat()
    if (stroke != null) setStroke(context.dp(1), stroke)
}

/** The page background: the app's background colour with the forest art along the bottom edge. */
class ForestBackground(context: Context) : Drawable() {
    private val art: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.devicepilot_forest_art)
    // Faint, so muted text that scrolls over the art stays readable.
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 0x24 }
    private val target = Rect()

    override fun draw(canvas: Canvas) {
        canvas.drawColor(Palette.background)
        val art = art ?: return
        // The art spans the full width in a band a third of its scaled height, along the bottom.
        val height = bounds.width() * art.height / art.width / 3
        target.set(bounds.left, bounds.bottom - height, bounds.right, bounds.bottom)
        canvas.drawBitmap(art, null, target, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha * 0x24 / 255 }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Drawable")
    override fun getOpacity() = PixelFormat.OPAQUE
}

/** The navy hero card; white and mint text sit on it. */
class HeroBackground(context: Context, radiusPx: Int) : GradientDrawable(
    GradientDrawable.Orientation.TL_BR, intArrayOf(Palette.navy, 0xFF1E4552.toInt()),
) {
    init {
        cornerRadius = radiusPx.toFloat()
        setStroke(context.dp(1), 0x1FFFFFFF)
    }
}

/** The welcome illustration: a phone with the shield on its screen, on a soft round backdrop. */
class DeviceScene(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shape = RectF()
    private val shield = LineIcon(context, "shield", Palette.mint)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val unit = minOf(width, height) / 24f
        paint.style = Paint.Style.FILL
        paint.color = Palette.pale
        canvas.drawCircle(cx, cy, unit * 11.5f, paint)
        // Phone body and its screen
        paint.color = Palette.navy
        shape.set(cx - unit * 5.5f, cy - unit * 10f, cx + unit * 5.5f, cy + unit * 10f)
        canvas.drawRoundRect(shape, unit * 1.6f, unit * 1.6f, paint)
        paint.color = 0xFF31594B.toInt()
        shape.inset(unit * .8f, unit * 1.8f)
        canvas.drawRoundRect(shape, unit * .8f, unit * .8f, paint)
        paint.color = 0xFFD9BD7A.toInt()
        canvas.drawCircle(cx + unit * 7.5f, cy - unit * 6.5f, unit * .7f, paint)
        // The shield is a LineIcon laid out on the screen's centre.
        val size = (unit * 6).toInt()
        shield.layout(0, 0, size, size)
        canvas.save()
        canvas.translate(cx - size / 2f, cy - size / 2f)
        shield.draw(canvas)
        canvas.restore()
    }
}
