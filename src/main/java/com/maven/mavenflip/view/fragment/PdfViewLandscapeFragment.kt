/*
 * Shows one page or two side-by-side pages in a horizontal PDFView. The page files are first
 * merged into one cached document. onResume starts background downloads for online pages and calls
 * loadPdf, which checks for the local files and calls itself again every second until they exist
 * or downloadFailed is set, then merges them through mergePdf and sets up the viewer. onDraw
 * stores the rendered page size and scale factors that tap handling reads later. Taps go first to
 * withinLink and withinVideo, then to the second page's areas through processClickDoublePageRight
 * and clickInDoublePageRight, and any tap left unhandled goes to callback.onTap.
 */
package com.maven.mavenflip.view.fragment

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Page
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class PdfViewLandscapeFragment : PdfViewFragment() {

    /**
     * Looked up lazily from the fragment's view, so it must not be read before onCreateView has
     * returned a view, or view!! throws.
     */
    private val pdfView: PDFView by lazy { view!!.findViewById(R.id.readerPdfView) }
    override val progress: ProgressBar by lazy { view!!.findViewById(R.id.pdfViewProgress) }
    /**
     * Ratio of the rendered page size to the page model's size, recomputed on every draw and
     * passed to setLinks and setVideos.
     */
    private var factorX: Float = 0F
    private var factorY: Float = 0F
    /**
     * Last rendered page size reported by onDraw; clickInDoublePageRight reads it, so before the
     * first draw both values are 0.
     */
    private var pageWidth: Float = 0F
    private var pageHeight: Float = 0F

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_pdf_view, container, false)

    /**
     * Downloads start in the background, and loadPdf keeps polling until their files appear or a
     * download fails.
     */
    override fun onResume() {
        super.onResume()
        downloadPdf()
        loadPdf()
    }


    /**
     * Writes the merged document into the external cache under path; an existing file with that
     * name is reused without merging again, so the name must identify its sources. use closes the
     * stream even if mergeDocuments throws, and setupTempFileOnly makes PDFBox buffer in temporary
     * files rather than main memory.
     */
    private fun mergePdf(merger: PDFMergerUtility, path: String): File {
        val destinationFile = File(requireActivity().externalCacheDir, path)
        if (!destinationFile.exists()) {
            val destinationStream = FileOutputStream(destinationFile)
            destinationStream.use {
                merger.destinationStream = destinationStream
                merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
            }
        }

        return destinationFile
    }

    private fun downloadPdf() {
        // Offline pages are not downloaded here; loadPdf expects their files to be at their
        // edition path already.
        if (arguments!!.getBoolean("online", false)) {

            val page = arguments!!.getSerializable("page") as Page

            // The display is driven by loadPdf finding the files; a failed download stops its polling.
            downloadFailed = false
            // The coroutine is not awaited; only DownloadError changes shared state, which loadPdf
            // reads on its next poll.
            GlobalScope.async {
                PdfFileUtil().downloadPdf(requireContext(), page.pdf, object : PdfFileUtil.DownloadPdfDelegate {

                    override fun Downloaded(localPath: String?) {
                        print("downloaded page 1")
                    }


                    override fun DownloadError() {
                        print("DownloadError page 1")
                        downloadFailed = true
                    }

                }, page.ed, true).run()
            }

            // page2 is optional; without it the fragment shows a single page.
            val page2 = arguments!!.getSerializable("page2") as Page?
            if (page2 != null) {
                GlobalScope.async {
                    PdfFileUtil().downloadPdf(requireContext(), page2.pdf, object : PdfFileUtil.DownloadPdfDelegate {

                        override fun Downloaded(localPath: String?) {
                            print("downloaded page 2")
                        }

                        override fun DownloadError() {
                            print("DownloadError page 2")
                            // A failure of either page sets the same flag, so loadPdf stops
                            // polling for both.
                            downloadFailed = true
                        }

                    }, page2.ed, true).run()
                }
            }
        }
    }


    /**
     * Builds the merge source list in page order, then displays the merged file, reports failure
     * or schedules another attempt; each call creates a new PDFMergerUtility, so sources never
     * pile up across polls.
     */
    override fun loadPdf() {
        val listFileName = mutableListOf<String>()
        val merger = PDFMergerUtility()

        val page = arguments!!.getSerializable("page") as Page

        val page2 = arguments!!.getSerializable("page2") as Page?

        val isOnline = arguments!!.getBoolean("online", false)

        progress.visibility = View.VISIBLE
        txtMessage.visibility = View.GONE

        // Online pages are read from the temporary download path, offline ones from the path
        // derived from the edition.
        var path: String = if (isOnline) {
            PdfFileUtil.getPdfPathTemporary(requireContext(), page.pdf)
        } else {
            PdfFileUtil.getPdfPath(context, page.pdf, page.ed)
        }
        val file1 = File(path)
        var isFile1ExistInDirectory = false
        if (file1.exists()) {
            isFile1ExistInDirectory = true
            listFileName.add(0, PdfFileUtil.extractFileName(file1.absolutePath))
            merger.addSource(file1)
        }

        // Starts true so that, with no second page, the merge condition depends only on the first
        // file.
        var isFile2ExistInDirectory = true
        if (page2 != null) {

            isFile2ExistInDirectory = false

            path = if (isOnline) {
                PdfFileUtil.getPdfPathTemporary(requireContext(), page2.pdf)
            } else {
                PdfFileUtil.getPdfPath(context, page2.pdf, page.ed)
            }

            val file2 = File(path)
            if (file2.exists()) {
                isFile2ExistInDirectory = true
                listFileName.add(1, PdfFileUtil.extractFileName(file2.absolutePath))
                merger.addSource(file2)
            } else {
                isFile2ExistInDirectory = false
            }
        }

        // Merge and display only once every needed file is on disk. Otherwise the else branch
        // polls again, unless a download failed.
        if (isFile1ExistInDirectory && isFile2ExistInDirectory) {

            // File names a.pdf and b.pdf join to a.pdf_b.pdf, lose every .pdf to give a_b, and end
            // as a_b.pdf.
            val mergedFileName = listFileName.joinToString("_").replace(".pdf", "") + ".pdf"

            val mergedFile = mergePdf(merger, mergedFileName)

            pdfView.fromFile(mergedFile)
                .pageFitPolicy(FitPolicy.BOTH)
                .also {
                    // The merged document holds one page per source file, so the page filter
                    // matches the number of names collected.
                    if (listFileName.size == 1) {
                        it.pages(0)
                    } else {
                        it.pages(0, 1)
                    }
                }.let {

                    it.swipeHorizontal(true)
                        .onTap { event ->
                            var hitIndex = withinLink(event.x, event.y)
                            // A hit index from withinLink indexes page.links of the first page.
                            if (hitIndex != null) {
                                openLink(page.links[hitIndex].href)
                            } else {
                                hitIndex = withinVideo(event.x, event.y)
                                if (hitIndex != null) {
                                    openVideo(page, page.videos[hitIndex])
                                } else if (page2 != null && processClickDoublePageRight(page2, pdfView, event)) {
                                    // Only marks the tap as handled so that callback.onTap is
                                    // skipped.
                                    hitIndex = 1
                                }
                            }

                            if (hitIndex == null) {
                                callback.onTap()
                            }
                            true
                        }
                        .onDraw { canvas, pageWidth, pageHeight, displayedPage ->
                            this.pageWidth = pageWidth
                            this.pageHeight = pageHeight
                            // When the view is taller than the rendered page, the size is divided
                            // by the zoom: pageWidth 1200, zoom 2 and page.width 600 give factorX
                            // 1, while the else branch gives 1200 / 600 = 2. diffHeight holds the
                            // vertical gap left below the page.
                            if (pdfView.height > pageHeight) {
                                factorX = pageWidth / pdfView.zoom / page.width
                                factorY = pageHeight / pdfView.zoom / page.height
                                diffHeight = pdfView.height - pageHeight
                            } else {
                                factorX = pageWidth / page.width
                                factorY = pageHeight / page.height
                                diffHeight = 0F
                            }
                            // Only the first page's links and videos are drawn and positioned.
                            setLinks(canvas, page.links, factorX, factorY)
                            setVideos(page.videos, factorX, factorY)
                        }
                        .onLoad {
                            // Applied once loading ends, after which the spinner is hidden.
                            pdfView.setNightMode(nightMode)
                            pdfView.enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
                            progress.visibility = View.GONE
                        }
                        .load()
                }

        } else if (downloadFailed) {
            // A missing file will not appear: stop polling and show the message.
            txtMessage.visibility = View.VISIBLE
            progress.visibility = View.GONE
        } else {
            // Files are not there yet: try again in a second
            val timer = Timer("timerLoadPdf", false)
            timer.schedule(1000) {
                // Retries every second on the UI thread until the files exist. Once the
                // fragment has no activity, the chain stops. Each timer ends its thread once fired.
                timer.cancel()
                activity?.runOnUiThread { loadPdf() }
            }
        }

    }

    /**
     * Tests the tap against the second page's links, then its videos, then its galleries, and the
     * first hit wins. Rectangles are built in page units from x, y, width and height. A link hit
     * opens the link, a video hit opens the video, and a gallery hit only returns true.
     */
    private fun processClickDoublePageRight(model: Page, pdfView: PDFView, event: MotionEvent): Boolean {
        var processed = false
        val listLink = model.links
        for (i in 0 until listLink.size) {
            val element = listLink[i]
            val rect = RectF(element.x.toFloat(), element.y.toFloat(), element.x.toFloat() + element.width, element.y.toFloat() + element.height)
            processed = clickInDoublePageRight(pdfView, event.x, event.y, rect, model)
            if (processed) {
                openLink(listLink[i].href)
                break
            }
        }
        if (!processed) {
            val listVideo = model.videos
            for (i in 0 until listVideo.size) {
                val element = listVideo[i]
                val rect = RectF(element.x.toFloat(), element.y.toFloat(), element.x.toFloat() + element.width, element.y.toFloat() + element.height)

                processed = clickInDoublePageRight(pdfView, event.x, event.y, rect, model)

                if (processed) {
                    if (listVideo[i].href.split("=").isNotEmpty()) {
                        openVideo(model, model.videos[i])
                    }
                    break
                }
            }
        }
        if (!processed) {
            val listGallery = model.galleries
            for (i in 0 until listGallery.size) {
                val element = listGallery[i]
                val rect = RectF(element.x.toFloat(), element.y.toFloat(), element.x.toFloat() + element.width, element.y.toFloat() + element.height)
                processed = clickInDoublePageRight(pdfView, event.x, event.y, rect, model)
                if (processed) {
                    // A gallery hit opens nothing here, but returning true still keeps
                    // callback.onTap from firing.
                    return processed
                }
            }
        }

        return processed
    }

    // Maps a tap on the right half of a double page to the right page's coordinates and tests it against rectF
    private fun clickInDoublePageRight(pdfView: PDFView, tapX: Float, tapY: Float, rectF: RectF, model: Page): Boolean {
        val x: Float
        val y: Float
        // Rendered width of the whole spread, taking both pages to be as wide as the last drawn
        // one.
        val pdfWidth = pageWidth * 2

        // Zoomed wider than the view: the scroll offset turns the tap into spread coordinates.
        // With pageWidth 1000, offset -800 and tapX 700, newX is 1500 and x = 1500 / 1000 - 1 =
        // 0.5 of the right page.
        if (pdfWidth > pdfView.width) {
            val newX = Math.abs(pdfView.currentXOffset) + tapX
            x = if (newX < pdfWidth / 2) 0F else newX / (pdfWidth / 2) - 1
        } else {
            // The spread fits the view, so taps on the left half map to x = 0. The right page
            // spans from the middle to width - currentXOffset: with width 1000 and offset 100 it
            // spans 500 to 900, and tapX 700 gives 200 / 400 = 0.5.
            if (tapX < pdfView.width / 2) {
                x = 0F
            } else if (tapX >= pdfView.width / 2 && tapX < pdfView.width - pdfView.currentXOffset) {
                val rightPageWidth = (pdfView.width - pdfView.currentXOffset) - (pdfView.width / 2)
                val rightPageX = tapX - (pdfView.width / 2)
                x = rightPageX / rightPageWidth
            } else {
                x = 0F
            }
        }

        // A page that fits vertically is measured against the view height; a taller one adds the
        // vertical scroll offset and divides by the rendered page height.
        y = if (pdfView.height >= pageHeight) {
            tapY / pdfView.height
        } else {
            (Math.abs(pdfView.currentYOffset) + tapY) / pageHeight
        }

        // This scales the fractions into page units. x = 0.4 on a page 600 wide gives 240.
        val pdfPointX = x * model.width
        val pdfPointY = y * model.height

        return rectF.contains(pdfPointX, pdfPointY)
    }


}
