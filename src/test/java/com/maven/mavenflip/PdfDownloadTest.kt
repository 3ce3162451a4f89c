/*
 * Runs the reader's download path against a local HTTP server. Online pages are fetched to the
 * temporary path and shown, and a failed fetch ends the wait with the message. Edition files that
 * appear late or start out as no PDF are retried until a PDF lands. downloadPdf reports a 404 as
 * an error and puts edition pages in their folder.
 */
package com.maven.mavenflip

import android.view.View
import android.widget.TextView

import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Page
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PdfDownloadTest {
    /** Serves a PDF at /p1.pdf, /p2.pdf, ... and answers 404 for every other path. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val pdf = writePdf(File.createTempFile("served", ".pdf")).readBytes()
        createContext("/") { exchange ->
            val found = exchange.requestURI.path.startsWith("/p")
            // A length of -1 makes HttpServer send the 404 with no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) pdf.size.toLong() else -1)
            if (found) exchange.responseBody.write(pdf)
            exchange.close()
        }
        start()
    }
    /**
     * The server was bound to port 0, so the system chose a free port, which is read back here.
     */
    private val base = "http://127.0.0.1:" + server.address.port

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun onlinePageIsDownloadedThenShown() {
        val page = page("$base/p1.pdf")
        val reader = launchReader(listOf(page), online = true)
        // loaded means the fragment's progress view is gone, which needs the download to finish
        // first.
        assertTrue(waitFor { loaded(fragmentAt(reader, 0)) })
        assertTrue(File(PdfFileUtil.getPdfPathTemporary(reader, page.pdf)).exists())
    }

    /**
     * Nothing starting with /p is asked for, so the server answers 404 and the download fails.
     */
    @Test
    fun failedDownloadStopsTheWaitAndShowsTheMessage() =
        assertMessageAfterAFailedDownload(listOf(page("$base/missing.pdf")), 0)

    /**
     * In landscape the three pages make item 0 from page 1 alone and item 1 from the spread of
     * pages 2 and 3, whose second page fails.
     */
    @Test
    @Config(qualifiers = "land")
    fun failedDownloadOfASpreadPageShowsTheMessage() =
        assertMessageAfterAFailedDownload(listOf(page("$base/p1.pdf"), page("$base/p2.pdf"), page("$base/missing.pdf")), 1)

    private fun assertMessageAfterAFailedDownload(pages: List<Page>, item: Int) {
        val fragment = fragmentAt(launchReader(pages, online = true), item)
        // Here the hidden progress view only shows the wait ended; the visible message tells a
        // failure from a shown page.
        assertTrue(waitFor { loaded(fragment) })
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<TextView>(R.id.pdfViewMessage).visibility)
    }

    /**
     * late.pdf is not written before launch, so the fragment must keep polling until writePdf puts
     * it at the edition path.
     */
    @Test
    fun fileThatAppearsLaterIsShownAfterTheRetry() = assertShownOnceAPdfLands(page("late.pdf"))

    @Test
    fun fileThatIsNoPdfIsRetriedUntilAPdfReplacesIt() {
        val page = page("broken.pdf")
        // Text that is no PDF sits at the path first, so the first load fails and only a later
        // retry can show the page.
        editionFile(page).apply { parentFile!!.mkdirs() }.writeText("no pdf")
        assertShownOnceAPdfLands(page)
    }

    /** The reader opens on the page, which shows only once a PDF lands at its path. */
    private fun assertShownOnceAPdfLands(page: Page) {
        val fragment = fragmentAt(launchReader(listOf(page)), 0)
        // At launch the path holds no readable PDF, so the progress view still shows.
        assertFalse(loaded(fragment))
        writePdf(editionFile(page))
        assertTrue(waitFor { loaded(fragment) })
    }

    @Test
    fun pathThatIsNoFileShowsTheMessage() {
        val page = page("folder.pdf")
        // A folder at the page's path ends the wait at launch, with the message instead of a page.
        editionFile(page).mkdirs()
        val fragment = fragmentAt(launchReader(listOf(page)), 0)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<TextView>(R.id.pdfViewMessage).visibility)
        assertTrue(loaded(fragment))
    }

    @Test
    fun downloadReportsAnErrorStatusAndKeepsEditionPagesInTheirFolder() {
        val context = RuntimeEnvironment.getApplication()
        val results = mutableListOf<String?>()
        val delegate = object : PdfFileUtil.DownloadPdfDelegate {
            override fun Downloaded(localPath: String?) { results.add(localPath) }
            override fun DownloadError() { results.add("error") }
        }
        // run() executes on the test thread, so results are final when it returns.
        PdfFileUtil().downloadPdf(context, "$base/missing.pdf", delegate, "ed1", true).run()
        assertEquals(listOf("error"), results)
        // The failed download's .part file is deleted and never renamed, so nothing is left at the
        // temporary path.
        assertFalse(File(PdfFileUtil.getPdfPathTemporary(context, "missing.pdf")).exists())
        PdfFileUtil().downloadPdf(context, "$base/p1.pdf", delegate, "ed1", false).run()
        val edition = File(context.filesDir, "ed1/p1.pdf")
        // With temporary false, Downloaded gets filesDir/ed1/p1.pdf, the edition path, not the
        // cache.
        assertEquals(edition.path, results[1])
        assertTrue(edition.exists())
    }
}
