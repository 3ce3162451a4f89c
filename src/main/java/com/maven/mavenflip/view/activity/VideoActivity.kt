/*
 * Builds its VideoView in code, with no layout file, attaches playback controls and starts playing
 * in onCreate.
 */
package com.maven.mavenflip.view.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

import com.maven.mavenflip.downloader.pdf.PdfFileUtil

/** Plays the video its extras name: "href" from the network when "online" is 1, else the edition's copy. */
class VideoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        videoView.setMediaController(MediaController(this))
        val href = intent.getStringExtra("href") ?: ""
        if (intent.getIntExtra("online", 0) == 1) {
            videoView.setVideoURI(Uri.parse(href))
        } else {
            // Offline, only the last path segment of href is kept and looked up in edition ed's
            // folder under filesDir, as pages are: href a/clip.mp4 with ed ed1 gives
            // filesDir/ed1/clip.mp4.
            videoView.setVideoPath(PdfFileUtil.getPdfPath(this, href, intent.getStringExtra("ed") ?: ""))
        }
        setContentView(videoView)
        videoView.start()
    }
}
