package com.music.wortkhjy.cut.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.music.wortkhjy.cut.R

/**
 * Shows the track image with a left and a right handle; the span between them is the chosen part
 * of a clip of the duration given to setListener, which starts on the whole clip and reports it.
 * Dragging a handle reports the span in milliseconds.
 */
class CropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface Listener {
        fun onUpdateTime(start: Int, end: Int)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var musicBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_crop_music)
    private var leftBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_crop_slider_left)
    private var rightBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_crop_slider_right)
    private var viewColor = Color.parseColor("#4A90E2")
    /**
     * 16 dp per handle, in pixels; one handle sits outside each end of the track.
     */
    private val handleWidth = 16 * resources.displayMetrics.density

    private var duration = 0
    private var listener: Listener? = null

    /**
     * The handles as fractions of the track, 0 at its start and 1 at its end.
     */
    private var left = 0f
    private var right = 1f
    private var dragLeft = true

    /**
     * E.g. 400 px wide at density 2 gives two 32 px handles and a 336 px track.
     */
    private val trackWidth: Float
        get() = width - 2 * handleWidth

    fun setListener(duration: Int, listener: Listener) {
        this.duration = duration
        this.listener = listener
        refreshView()
        // Reports the whole clip right away, so the caller has a span before any drag.
        listener.onUpdateTime(0, duration)
    }

    /**
     * The new images show from the next redraw.
     */
    fun setCropMusicResource(id: Int) {
        musicBitmap = BitmapFactory.decodeResource(resources, id)
    }

    fun setCropLeftResource(id: Int) {
        leftBitmap = BitmapFactory.decodeResource(resources, id)
    }

    fun setCropRightResource(id: Int) {
        rightBitmap = BitmapFactory.decodeResource(resources, id)
    }

    fun setViewColor(color: Int) {
        viewColor = color
    }

    /**
     * Chooses the whole track again and redraws at the current size.
     */
    fun refreshView() {
        left = 0f
        right = 1f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        // E.g. left 0.25 on a 336 px track gives startX = 32 + 84 = 116.
        val startX = handleWidth + left * trackWidth
        val endX = handleWidth + right * trackWidth
        drawBitmap(canvas, musicBitmap, RectF(handleWidth, 0f, width - handleWidth, h))
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(120, 0, 0, 0)
        canvas.drawRect(handleWidth, 0f, startX, h, paint)
        canvas.drawRect(endX, 0f, width - handleWidth, h, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * resources.displayMetrics.density
        paint.color = viewColor
        canvas.drawRect(startX, 0f, endX, h, paint)
        // The handles are drawn outside the span, so they never cover the chosen part.
        drawBitmap(canvas, leftBitmap, RectF(startX - handleWidth, 0f, startX, h))
        drawBitmap(canvas, rightBitmap, RectF(endX, 0f, endX + handleWidth, h))
    }

    private fun drawBitmap(canvas: Canvas, bitmap: Bitmap?, rect: RectF) {
        bitmap?.let { canvas.drawBitmap(it, null, rect, null) }
    }

    /**
     * Down picks the nearer handle; each move sets it, never past the other one.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Ignores touches before layout or when the view is no wider than its two handles.
        if (trackWidth <= 0) return false
        // Touches beyond the track clamp to its ends.
        val x = ((event.x - handleWidth) / trackWidth).coerceIn(0f, 1f)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Left of the left handle drags it; right of the right handle drags that one; in
                // between the nearer one moves, and a tie moves the right one.
                dragLeft = x < left || (x <= right && x - left < right - x)
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // A handle stops at the other one; the two can meet, leaving an empty span.
                if (dragLeft) left = x.coerceAtMost(right) else right = x.coerceAtLeast(left)
                // Fraction times duration, truncated, e.g. 0.5 of 61001 ms gives 30500.
                listener?.onUpdateTime((left * duration).toInt(), (right * duration).toInt())
                invalidate()
            }
        }
        return true
    }
}
