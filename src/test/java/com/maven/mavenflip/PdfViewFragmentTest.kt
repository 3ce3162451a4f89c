/*
 * Tests a single portrait page: it loads with the message hidden, its links are scaled to the
 * view, and a tap on a web link opens it.
 */
package com.maven.mavenflip

import android.content.Intent
import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfViewFragmentTest {

    @Test
    fun pageLoadsAndDrawsItsLinksAtThePageScale() {
        val page = page("p1.pdf", link(0, 200, "https://example.com/a"))
        writePdf(editionFile(page))
        val fragment = fragmentAt(launchReader(listOf(page)), 0)
        assertTrue(loaded(fragment))
        assertEquals(View.GONE, fragment.requireView().findViewById<TextView>(R.id.pdfViewMessage).visibility)
        val view = pdfView(fragment)
        draw(view)
        // The link is 200 of the page's 600 units wide, so its drawn box is a third of the view's
        // width, within half a pixel.
        assertEquals(view.width / 3f, fragment.linksRect!![0].width(), 0.5f)
    }

    @Test
    fun tapInsideAWebLinkOpensIt() {
        val page = page("p1.pdf", link(0, 200, "https://example.com/a"))
        writePdf(editionFile(page))
        val reader = launchReader(listOf(page))
        // (10, 10) lies inside the link, which spans x 0 to 200 of the page's 600 units.
        touch(pdfView(fragmentAt(reader, 0)), 10f, 10f)
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
    }
}
