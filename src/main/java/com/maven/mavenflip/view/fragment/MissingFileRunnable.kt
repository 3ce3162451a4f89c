package com.maven.mavenflip.view.fragment

/** Tries the fragment's page again; run on the UI thread. */
class MissingFileRunnable(private val fragment: PdfViewFragment) : Runnable {
    override fun run() {
        fragment.loadPdf()
    }
}
