/*
 * Builds a clip path on every draw, from the view's current size and the attributes read once in
 * init. It draws the image inside that path and then strokes the same path as the border.
 */
package com.lannorio.anywheredoor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView clipped to rounded corners (riv_radius, or one radius per corner) or to a circle
 * (riv_roundAsCircle), with an optional border (riv_borderWidth, riv_borderColor).
 */
class RoundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    /**
     * Holds an x radius and a y radius for each corner, in Path's order: top-left, top-right,
     * bottom-right, bottom-left. Both values of a pair are equal, so each corner is a circular
     * arc.
     */
    private val radii = FloatArray(8)
    private var roundAsCircle = false
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val path = Path()
    private val rect = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView)
        val radius = a.getDimension(R.styleable.RoundImageView_riv_radius, 0f)
        val corners = intArrayOf(
            R.styleable.RoundImageView_riv_topLeft_radius,
            R.styleable.RoundImageView_riv_topRight_radius,
            R.styleable.RoundImageView_riv_bottomRight_radius,
            R.styleable.RoundImageView_riv_bottomLeft_radius
        )
        corners.forEachIndexed { i, attr ->
            val r = a.getDimension(attr, radius)
            radii[i * 2] = r
            radii[i * 2 + 1] = r
        }
        roundAsCircle = a.getBoolean(R.styleable.RoundImageView_riv_roundAsCircle, false)
        borderPaint.strokeWidth = a.getDimension(R.styleable.RoundImageView_riv_borderWidth, 0f)
        borderPaint.color = a.getColor(R.styleable.RoundImageView_riv_borderColor, Color.WHITE)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // The path is inset by half the stroke so that the border, which is centred on the path,
        // stays inside the view: a stroke of 4 on a 100x100 view gives the rect 2..98.
        val half = borderPaint.strokeWidth / 2
        rect.set(half, half, width - half, height - half)
        path.reset()
        if (roundAsCircle) {
            // The circle is centred in the view, and its radius comes from the shorter side of the
            // inset rect, so a view that is not square shows a centred circle.
            path.addCircle(width / 2f, height / 2f, minOf(rect.width(), rect.height()) / 2, Path.Direction.CW)
        } else {
            path.addRoundRect(rect, radii, Path.Direction.CW)
        }
        // save/restore keep the clip to the image alone; the border is drawn after restore, so its
        // outer half is not clipped away.
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
        if (borderPaint.strokeWidth > 0) canvas.drawPath(path, borderPaint)
    }
}
