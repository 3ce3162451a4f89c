package com.maven.mavenflip

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.activity.PdfReaderActivity
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle

import java.io.File
import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests and StartReader: PDFs, pages, the reader as the app starts it, touches. */

/** A PDF of square pages, 300 points a side. */
fun writePdf(file: File, pages: Int = 1): File {
    file.parentFile?.mkdirs()
    PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage(PDRectangle(300f, 300f))) }
        document.save(file)
    }
    return file
}

/** A page 600 units a side, whose links are in those units. */
fun page(pdf: String, vararg links: Link) = Page().apply {
    cd = "cd1"
    ed = "ed1"
    this.pdf = pdf
    width = 600
    height = 600
    this.links = links.toList()
}

fun link(x: Int, width: Int, href: String) = Link().apply {
    this.x = x
    this.width = width
    height = 600
    this.href = href
}

fun editionFile(page: Page) = File(PdfFileUtil.getPdfPath(RuntimeEnvironment.getApplication(), page.pdf, page.ed))

/** Pages p1.pdf, p2.pdf, ... whose PDFs sit at their edition paths. */
fun storedPages(count: Int) = (1..count).map { page("p$it.pdf").also { page -> writePdf(editionFile(page)) } }

fun launchReader(pages: List<Page>, online: Boolean = false): PdfReaderActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), PdfReaderActivity::class.java)
        .putExtra("pages", ArrayList(pages))
        .putExtra("online", online)
    return Robolectric.buildActivity(PdfReaderActivity::class.java, intent).setup().get().also { idle() }
}

fun pager(reader: PdfReaderActivity): ViewPager = reader.findViewById(R.id.readerPager)

fun fragmentAt(reader: PdfReaderActivity, item: Int) =
    pager(reader).adapter!!.instantiateItem(pager(reader), item) as PdfViewFragment

fun pdfView(fragment: PdfViewFragment): PDFView = fragment.requireView().findViewById(R.id.readerPdfView)

fun loaded(fragment: PdfViewFragment) = fragment.progress.visibility == View.GONE

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until done, or until the seconds have passed. */
fun waitFor(seconds: Int = 8, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(50)
    }
    return done()
}

/** Draws the view as the screen would: link and video boxes are made while drawing. */
fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

/**
 * Draws the view and touches it at (x, y) for holdMillis. Then a second passes,
 * so that what the touch started has run and a next touch is no double tap.
 */
fun touch(view: View, x: Float, y: Float, holdMillis: Long = 0) {
    draw(view)
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis))
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
