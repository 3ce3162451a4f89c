package com.maven.mavenflip.view.fragment

import android.util.Log

import com.maven.mavenflip.downloader.pdf.PdfFileUtil

/** Only logs the result: loadPdf shows the page once it finds the file. */
class PdfDownloadDelegate : PdfFileUtil.DownloadPdfDelegate {
    override fun Downloaded(localPath: String?) {
        Log.d("Debug", "PdfDownloadDelegate::Downloaded::$localPath")
    }

    override fun DownloadError() {
        Log.e("Debug", "PdfDownloadDelegate::DownloadError")
    }
}
