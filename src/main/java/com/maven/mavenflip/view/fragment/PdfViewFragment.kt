/*
 * Shows one page's PDF in a PDFView, draws boxes over the page's links and sends taps to a link, a
 * video or the listener. On resume, online pages start a background download to a temporary path,
 * while loadPdf opens whatever file already exists and otherwise retries through
 * MissingFileRunnable until downloadFailed is set. Each onDraw pass rebuilds linksRect and
 * videosRect in the drawn page's space. withinList hit-tests taps against those rectangles after
 * removing the scroll offset. setProperties must run before any tap, long press or anchor link,
 * because callback is lateinit and is read from those handlers.
 */
package com.maven.mavenflip.view.fragment

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video
import com.maven.mavenflip.view.activity.VideoActivity

import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

open class PdfViewFragment : Fragment() {
    /**
     * Reading this before setProperties throws UninitializedPropertyAccessException.
     */
    internal lateinit var callback: OnPdfReaderListener
    /**
     * These lazy lookups go through requireView, so they work only after onCreateView has returned
     * a view.
     */
    private val pdfView by lazy { requireView().findViewById<PDFView>(R.id.readerPdfView) }
    open val progress by lazy { requireView().findViewById<ProgressBar>(R.id.pdfViewProgress) }
    protected val txtMessage by lazy { requireView().findViewById<TextView>(R.id.pdfViewMessage) }

    var nightMode: Boolean = false
    /**
     * These stay null until onDraw runs for a page with links or videos; while null, withinLink
     * and withinVideo return null, so every tap goes to callback.onTap.
     */
    var linksRect: ArrayList<RectF>? = null
    var videosRect: ArrayList<RectF>? = null
    /**
     * Holds the gap between the view height and the drawn page height when the page is shorter
     * than the view, and 0 otherwise.
     */
    var diffHeight: Float? = null
    /** Set when a download of this fragment's page fails, so that loadPdf stops waiting for it. */
    @Volatile var downloadFailed = false

    fun setProperties(callback: OnPdfReaderListener, nightMode: Boolean) {
        this.callback = callback
        this.nightMode = nightMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onResume() {
        super.onResume()
        // loadPdf does not wait for the download. If the file is not there yet, it schedules
        // MissingFileRunnable after 3 s, until the download fails.
        downloadPdf()
        loadPdf()
    }

    private fun downloadPdf() {
        val arguments = requireArguments()
        if (arguments.getBoolean("online", false)) {
            val page: Page = arguments.getSerializable("page") as Page
            // Reset before each new download so that a failure from an earlier resume does not
            // stop loadPdf from waiting.
            downloadFailed = false
            // The download runs off the main thread, and the returned Deferred is not awaited.
            // requireContext here throws if the fragment has been detached by the time the block
            // runs.
            GlobalScope.async {
                val pdf = PdfFileUtil()
                val downloader = pdf.downloadPdf(requireContext(), page.pdf, PdfDownloadDelegate(this@PdfViewFragment), page.ed, true)
                downloader.run()
            }
        }
    }

    open fun loadPdf() {
        val args = requireArguments()
        val page = args.getSerializable("page") as Page
        // Online pages use a temporary file keyed by page.pdf alone. Offline pages use the stored
        // file keyed by page.pdf and edition ed.
        val pathFile = if (args.getBoolean("online", false)) {
            PdfFileUtil.getPdfPathTemporary(requireContext(), page.pdf)
        } else PdfFileUtil.getPdfPath(context, page.pdf, page.ed)
        txtMessage.visibility = View.GONE
        progress.visibility = View.VISIBLE
        // onLoad, the downloadFailed branch and the catch block hide this spinner; onError and the
        // missing-file retry leave it showing.
        progress.bringToFront()
        try {
            val path = File(pathFile)
            if (path.exists()) {
                val fileDescriptor = ParcelFileDescriptor.open(path, ParcelFileDescriptor.MODE_READ_ONLY)
                // The stream reads fileDescriptor, which is closed once the page has loaded or failed.
                val stream = FileInputStream(fileDescriptor.fileDescriptor)
                pdfView.maxZoom = 10f
                pdfView.fromStream(stream)
                    .onDraw { canvas: Canvas, pageWidth: Float, pageHeight: Float, displayedPage: Int ->
                        if (page.links.size > 0 || page.videos.size > 0) {
                            val scaleWidth: Float
                            val scaleHeight: Float
                            // When the view is taller than the drawn page, the zoom is divided
                            // out. For example, pageWidth 1000 at zoom 2 over page.width 500 gives
                            // a scale of 1.0; otherwise 1000/500 gives 2.0.
                            if (pdfView.height > pageHeight) {
                                scaleWidth = (pageWidth / pdfView.zoom) / page.width.toFloat()
                                scaleHeight = (pageHeight / pdfView.zoom) / page.height.toFloat()
                                diffHeight = pdfView.height.toFloat() - pageHeight
                            } else {
                                scaleWidth = pageWidth / page.width.toFloat()
                                scaleHeight = pageHeight / page.height.toFloat()
                                diffHeight = 0f
                            }
                            setLinks(canvas, page.links, scaleWidth, scaleHeight)
                            setVideos(page.videos, scaleWidth, scaleHeight)
                        }
                    }
                    .onLongPress {
                        callback.onLongTap()
                    }
                    .onTap { e: MotionEvent ->
                        val link = withinLink(e.x, e.y)
                        if (link == null) {
                            val video = withinVideo(e.x, e.y)
                            if (video != null) {
                                val selectedVideo = page.videos[video]
                                openVideo(page, selectedVideo)
                            } else {
                                callback.onTap()
                            }
                        } else {
                            val href = page.links[link].href
                            openLink(href)
                        }
                        // Returning true marks the tap as handled.
                        true
                    }
                    .onError {
                        Log.e("Debug", "PdfViewFragment::onError::"+ it.message)
                        // The descriptor is closed before the retry, so each retry through
                        // ErrorRetryTask opens a new descriptor.
                        fileDescriptor.close()
                        val timer = Timer("timerLoadPdf", false)
                        // Timer("…", false) runs on a non-daemon thread and fires ErrorRetryTask
                        // once after 3000 ms, which then cancels the timer to end that thread.
                        timer.schedule(ErrorRetryTask(this, timer),  3000)
                    }
                    .onLoad {
                        fileDescriptor.close()
                        progress.visibility = View.GONE
                        txtMessage.visibility = View.GONE
                        // Night mode and annotation rendering are applied only after the document
                        // has loaded.
                        pdfView.setNightMode(nightMode)
                        pdfView.enableAnnotationRendering(true)
                        Log.d("Debug", "PdfViewFragment::onLoad::"+ pathFile)
                    }
                    .load()
            } else if (downloadFailed) {
                // The file will not appear: stop trying and show the message.
                txtMessage.visibility = View.VISIBLE
                progress.visibility = View.GONE
            } else {
                Log.e("Debug", "PdfViewFragment::loadPdf::FileNotFoundException:: pathfile=$pathFile")
                val timer = Timer("timerLoadPdf", false)
                // TimerTask runs off the UI thread, hence runOnUiThread. When activity is null,
                // nothing runs. The timer is cancelled, so its thread ends once it has fired.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        activity?.runOnUiThread(MissingFileRunnable(this@PdfViewFragment))
                    }
                }, 3000)
            }
        } catch (ex: Exception) {
            Log.e("Debug", "PdfViewFragment::loadPdf::error::" + ex.message + " pathfile=" + pathFile)
            // Any exception while opening or setting up the file ends the retries and shows the
            // message in place of the spinner.
            txtMessage.visibility = View.VISIBLE
            txtMessage.bringToFront()
            progress.visibility = View.GONE
        }
    }

    protected fun setLinks(canvas: Canvas, links: List<Link>, factorX: Float, factorY: Float) {
        // A new list is built on every draw, in the same order as links, so index i of linksRect
        // matches page.links[i] in onTap.
        linksRect = ArrayList()
        for (link in links) {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.strokeWidth = 2f
            paint.style = Paint.Style.STROKE
            // A colour int packs ARGB into a signed Int, so it is greater than 0 only when alpha
            // is below 0x80 and the colour is not all zero. Only then are the boxes filled;
            // otherwise they are outlined with link_border_color.
            if (ContextCompat.getColor(requireContext(), R.color.fill_border_color) > 0) {
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.color = ContextCompat.getColor(requireContext(), R.color.fill_border_color)
            } else {
                paint.style = Paint.Style.STROKE
                paint.color = ContextCompat.getColor(requireContext(), R.color.link_border_color)
            }
            // Page-unit coordinates are scaled into drawn space; for example, x = 100 with factorX
            // 2.0 gives left = 200, and width 50 gives right = 300.
            val left = link.x.toFloat() * factorX
            val top = link.y.toFloat() * factorY
            val right = left + link.width.toFloat() * factorX
            val bottom = top + link.height.toFloat() * factorY
            val out = RectF(left, top, right, bottom)
            canvas.drawRect(out, paint)
            linksRect!!.add(out)
        }
    }

    open fun setVideos(videos: List<Video>, factorX: Float, factorY: Float) {
        // Video areas are only recorded for hit-testing and are not drawn.
        videosRect = ArrayList()
        for (video in videos) {
            val left = video.x.toFloat() * factorX
            val top = video.y.toFloat() * factorY
            val right = left + video.width.toFloat() * factorX
            val bottom = top + video.height.toFloat() * factorY
            val out = RectF(left, top, right, bottom)
            videosRect!!.add(out)
        }
    }

    open fun withinList(list: ArrayList<RectF>, x: Float, y: Float): Int? {
        // Subtracting the current offsets moves the tap from view coordinates into the rectangles'
        // space; for example, x 300 with an X offset of -100 gives ox 400.
        val ox = x - pdfView.currentXOffset
        val oy = y  - pdfView.currentYOffset
        // The first rectangle in list order that contains the point wins, and its edges count as
        // inside.
        for (i in list.indices) {
            val rect = list[i]
            if (ox >= rect.left && ox <= rect.right) {
                if (oy >= rect.top && oy <= rect.bottom) {
                    return i
                }
            }
        }
        return null
    }

    open fun withinVideo(x: Float, y: Float): Int? {
        return if (videosRect != null) withinList(videosRect!!, x, y) else null
    }

    open fun withinLink(x: Float, y: Float): Int? {
        return if (linksRect != null) withinList(linksRect!!, x, y) else null
    }

    open fun openVideo(page: Page, video: Video) {
        val args = Bundle()
        val intent = Intent(context, VideoActivity::class.java)
        // VideoActivity receives the video's database id, the page's cd and ed, and the video's
        // own fields as extras.
        args.putInt("id_video", video.dbId)
        args.putString("cd", page.cd)
        args.putString("ed", page.ed)
        args.putString("video_id", video.video_id)
        args.putInt("online", video.online)
        args.putString("href", video.href)
        intent.putExtras(args)
        requireContext().startActivity(intent)
    }

    open fun openLink(href: String) {
        // "anch<page>" links jump to a page inside the edition
        if (href.startsWith("anch")) {
            val idAnch = href.removePrefix("anch")
            val pageId = Integer.parseInt(idAnch)
            if (pageId > 0) {
                callback.navigate(pageId)
            }
        } else {
            // Other hrefs go to any activity that handles ACTION_VIEW for the URI; when the
            // fragment has no context, nothing starts.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
            context?.startActivity(intent)
        }
    }

    /**
     * The host implements this interface: navigate gets page numbers from anchor links, and onTap
     * and onLongTap get taps that hit no link or video.
     */
    interface OnPdfReaderListener {
        fun navigate(pageId: Int)
        fun onTap()
        fun onLongTap()
    }

}
