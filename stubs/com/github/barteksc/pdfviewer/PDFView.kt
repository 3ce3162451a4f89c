// Stand-in for the unavailable PDF viewer library (com.github.barteksc.pdfviewer): no registry here
// serves it, and its native renderer cannot run under Robolectric. Only the members this app calls.
// PdfBox-Android reads the PDF; page pixels are not rendered, each page shows as a plain placeholder.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.github.barteksc.pdfviewer.util.FitPolicy
import com.tom_roush.pdfbox.pdmodel.PDDocument

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun interface OnTapListener { fun onTap(e: MotionEvent): Boolean }
    fun interface OnLongPressListener { fun onLongPress(e: MotionEvent) }
    fun interface OnDrawListener { fun onLayerDrawn(canvas: Canvas, pageWidth: Float, pageHeight: Float, displayedPage: Int) }
    fun interface OnErrorListener { fun onError(t: Throwable) }
    fun interface OnLoadCompleteListener { fun loadComplete(nbPages: Int) }

    var maxZoom = 3f
    /**
     * Fixed at 1 in this stub; the library's zoom changes with pinch and double-tap, which these
     * gestures don't handle.
     */
    val zoom = 1f
    /** The content's offset: 0 or negative. */
    var currentXOffset = 0f
        private set
    var currentYOffset = 0f
        private set

    private var nightMode = false
    private var annotationRendering = false
    private var config: Configurator? = null
    /** Each kept page's mediaBox size, then its drawn place in content coordinates. */
    private var pageSizes: List<Pair<Float, Float>> = emptyList()
    private var pageRects: List<RectF> = emptyList()
    private val paint = Paint()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        // Fires on tap-up here, unlike the library, which calls onTap only once a tap is confirmed
        // as single, so a double tap gives it none.
        override fun onSingleTapUp(e: MotionEvent) = config?.tap?.onTap(e) ?: false

        override fun onLongPress(e: MotionEvent) {
            config?.longPress?.onLongPress(e)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            scrollContent(currentXOffset - distanceX, currentYOffset - distanceY)
            return true
        }
    })

    fun fromStream(stream: InputStream) = Configurator(stream)
    fun fromFile(file: File) = Configurator(FileInputStream(file))

    fun setNightMode(nightMode: Boolean) {
        this.nightMode = nightMode
        invalidate()
    }

    /**
     * Only stored in this stub and never read, unlike the library, which draws annotations when
     * this is on.
     */
    fun enableAnnotationRendering(annotationRendering: Boolean) {
        this.annotationRendering = annotationRendering
    }

    private fun layoutPages() {
        val horizontal = config?.horizontal == true
        var start = 0f
        pageRects = pageSizes.map { (pageWidth, pageHeight) ->
            var scale = width / pageWidth
            if (config?.fitPolicy == FitPolicy.BOTH) scale = minOf(scale, height / pageHeight)
            val rect = if (horizontal) RectF(start, 0f, start + pageWidth * scale, pageHeight * scale)
            else RectF(0f, start, pageWidth * scale, start + pageHeight * scale)
            start = if (horizontal) rect.right else rect.bottom
            rect
        }
        scrollContent(currentXOffset, currentYOffset)
    }

    private fun scrollContent(x: Float, y: Float) {
        val contentWidth = pageRects.maxOfOrNull { it.right } ?: 0f
        val contentHeight = pageRects.maxOfOrNull { it.bottom } ?: 0f
        currentXOffset = x.coerceIn(minOf(0f, width - contentWidth), 0f)
        currentYOffset = y.coerceIn(minOf(0f, height - contentHeight), 0f)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutPages()
    }

    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pageRects.isEmpty()) return
        paint.color = if (nightMode) Color.DKGRAY else Color.WHITE
        canvas.save()
        canvas.translate(currentXOffset, currentYOffset)
        pageRects.forEach { canvas.drawRect(it, paint) }
        // The current page is the one under the view's top-left corner.
        val horizontal = config?.horizontal == true
        val current = pageRects.indexOfLast { if (horizontal) it.left <= -currentXOffset else it.top <= -currentYOffset }
            .coerceAtLeast(0)
        val rect = pageRects[current]
        canvas.translate(rect.left, rect.top)
        config?.draw?.onLayerDrawn(canvas, rect.width(), rect.height(), current)
        canvas.restore()
    }

    inner class Configurator(private val stream: InputStream) {
        internal var fitPolicy: FitPolicy? = null
        internal var horizontal = false
        internal var tap: OnTapListener? = null
        internal var longPress: OnLongPressListener? = null
        internal var draw: OnDrawListener? = null
        private var pages: IntArray? = null
        private var error: OnErrorListener? = null
        private var loaded: OnLoadCompleteListener? = null

        fun pageFitPolicy(fitPolicy: FitPolicy) = apply { this.fitPolicy = fitPolicy }
        fun pages(vararg pages: Int) = apply { this.pages = pages }
        fun swipeHorizontal(horizontal: Boolean) = apply { this.horizontal = horizontal }
        fun onTap(listener: OnTapListener) = apply { tap = listener }
        fun onLongPress(listener: OnLongPressListener) = apply { longPress = listener }
        fun onDraw(listener: OnDrawListener) = apply { draw = listener }
        fun onError(listener: OnErrorListener) = apply { error = listener }
        fun onLoad(listener: OnLoadCompleteListener) = apply { loaded = listener }

        /**
         * Reads the PDF and calls onLoad before returning, whereas the library decodes the
         * document on a background task and reports completion later.
         */
        fun load() {
            val sizes = try {
                stream.use {
                    PDDocument.load(it).use { document ->
                        val indexes = pages?.toList() ?: (0 until document.numberOfPages).toList()
                        indexes.map { index -> document.getPage(index).mediaBox.let { box -> box.width to box.height } }
                    }
                }
            } catch (ex: Exception) {
                error?.onError(ex)
                return
            }
            config = this
            pageSizes = sizes
            currentXOffset = 0f
            currentYOffset = 0f
            layoutPages()
            loaded?.loadComplete(sizes.size)
        }
    }
}
