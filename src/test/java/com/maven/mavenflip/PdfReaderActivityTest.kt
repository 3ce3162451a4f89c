/*
 * Tests the reader's pager: one page an item in portrait, spreads in landscape, anchor links that
 * turn pages, and tap and long-press handling.
 */
package com.maven.mavenflip

import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfReaderActivityTest {

    @Test
    fun portraitShowsOnePageAnItem() {
        val reader = launchReader(storedPages(3))
        assertEquals(3, pager(reader).adapter!!.count)
        assertTrue(waitFor { loaded(fragmentAt(reader, 0)) })
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapePairsThePagesAfterTheFirst() {
        // Five pages give page 1 alone, then 2+3 and 4+5: three items, item 1 holding pages[1] as
        // page and pages[2] as page2.
        val pages = storedPages(5)
        val reader = launchReader(pages)
        assertEquals(3, pager(reader).adapter!!.count)
        val spread = fragmentAt(reader, 1)
        assertTrue(spread is PdfViewLandscapeFragment)
        assertEquals(pages[1].pdf, (spread.requireArguments().getSerializable("page") as Page).pdf)
        assertEquals(pages[2].pdf, (spread.requireArguments().getSerializable("page2") as Page).pdf)
    }

    @Test
    fun anchorLinkTurnsToItsPage() {
        val pages = storedPages(4)
        // The link spans units 0 to 300 of the 600-unit page, so (10, 10) hits it; anch3 is page
        // 3, item 2 in portrait.
        pages[0].links = listOf(link(0, 300, "anch3"))
        val reader = launchReader(pages)
        touch(pdfView(fragmentAt(reader, 0)), 10f, 10f)
        assertEquals(2, pager(reader).currentItem)
    }

    @Test
    fun tapTogglesTheActionBarAndLongPressTellsThePage() {
        val reader = launchReader(storedPages(2))
        val view = pdfView(fragmentAt(reader, 0))
        touch(view, 10f, 10f)
        assertFalse(reader.actionBar!!.isShowing)
        touch(view, 10f, 10f)
        assertTrue(reader.actionBar!!.isShowing)
        // A one-second hold is a long press; items count from 1 in the toast, so item 0 of 2 reads
        // Page 1 of 2.
        touch(view, 10f, 10f, holdMillis = 1000)
        assertEquals("Page 1 of 2", ShadowToast.getTextOfLatestToast())
    }
}
