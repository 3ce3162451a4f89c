/*
 * Tests two-page spreads in landscape: the file built for item 1, taps that hit a link, a video or
 * nothing, and VideoActivity playing a clip online and from the edition folder.
 */
package com.maven.mavenflip

import android.content.Intent
import android.view.ViewGroup
import android.widget.VideoView

import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Video
import com.maven.mavenflip.view.activity.VideoActivity

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class SpreadTest {

    @Test
    fun secondItemMergesPagesTwoAndThree() {
        val reader = launchReader(storedPages(3))
        assertTrue(loaded(fragmentAt(reader, 1)))
        // Loading item 1 leaves p2_p3.pdf, named after both pages' files, in the external cache
        // dir.
        assertTrue(File(reader.externalCacheDir, "p2_p3.pdf").exists())
    }

    @Test
    fun tapOnTheRightPageOpensItsLink() {
        val pages = storedPages(3)
        pages[2].links = listOf(link(0, 300, "https://example.com/right"))
        val reader = launchReader(pages)
        val view = pdfView(fragmentAt(reader, 1))
        // Square pages fit the height: the right page starts at x = height, and its link covers
        // its left half.
        touch(view, view.height * 1.25f, 10f)
        // With height h, the right page spans x h to 2h and its link h to 1.5h, so the tap at
        // 1.25h opens only that href.
        assertEquals("https://example.com/right", shadowOf(reader).nextStartedActivity.dataString)
    }

    @Test
    fun tapOutsideTheBoxesOpensNothing() {
        val reader = launchReader(storedPages(3))
        // (10, 10) lies on the left page, pages[1], which has no links or videos here.
        touch(pdfView(fragmentAt(reader, 1)), 10f, 10f)
        assertNull(shadowOf(reader).nextStartedActivity)
    }

    @Test
    fun tappedVideoOpensAndPlays() {
        val pages = storedPages(3)
        // A 200-unit video at the left page's top-left corner covers (10, 10), so the tap below
        // hits it.
        pages[1].videos.add(Video().apply { width = 200; height = 200; online = 1; href = "https://example.com/clip.mp4" })
        val reader = launchReader(pages)
        touch(pdfView(fragmentAt(reader, 1)), 10f, 10f)
        val started = shadowOf(reader).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("online", 0))
        // Online, the VideoView is given the href as a URI.
        assertEquals(started.getStringExtra("href"), playing(started).videoURIString)

        // Setting online to 0 on a copy sends VideoActivity down the edition-path branch; ed1
        // comes from the extras the fragment set.
        val offline = Intent(started).putExtra("online", 0).putExtra("href", "clip.mp4")
        assertEquals(PdfFileUtil.getPdfPath(reader, "clip.mp4", "ed1"), playing(offline).videoPath)
    }

    /**
     * Builds VideoActivity, takes the VideoView it set as its content, and checks that playback
     * was started.
     */
    private fun playing(intent: Intent): ShadowVideoView {
        val activity = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        val video = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        return video
    }
}
