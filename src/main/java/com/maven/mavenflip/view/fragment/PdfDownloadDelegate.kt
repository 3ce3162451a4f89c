package com.maven.mavenflip.view.fragment

import android.util.Log

import com.maven.mavenflip.downloader.pdf.PdfFileUtil

/** Logs the result: loadPdf shows the page once it finds the file, and stops waiting on an error. */
class PdfDownloadDelegate(private val fragment: PdfViewFragment) : PdfFileUtil.DownloadPdfDelegate {
    override fun Downloaded(localPath: String?) {
        Log.d("Debug", "PdfDownloadDelegate::Downloaded::$localPath")
    }

    override fun DownloadError() {
        Log.e("Debug", "PdfDownloadDelegate::DownloadError")
        fragment.downloadFailed = true
    }
}
