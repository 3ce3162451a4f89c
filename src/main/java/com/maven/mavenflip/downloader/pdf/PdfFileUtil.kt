package com.maven.mavenflip.downloader.pdf

import android.content.Context

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class PdfFileUtil {

    interface DownloadPdfDelegate {
        fun Downloaded(localPath: String?)
        fun DownloadError()
    }

    /**
     * The returned Runnable downloads url into the temporary or the edition path. The file is
     * written beside its path, under a name of its own so that two downloads of a page don't mix,
     * and renamed once complete, since loadPdf polls for it.
     */
    fun downloadPdf(context: Context, url: String, delegate: DownloadPdfDelegate, ed: String, temporary: Boolean): Runnable {
        val path = if (temporary) getPdfPathTemporary(context, url) else getPdfPath(context, url, ed)
        return Runnable {
            val partial = File("$path.${UUID.randomUUID()}.part")
            try {
                partial.parentFile?.mkdirs()
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // An HTTP error status throws here.
                    connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
                } finally {
                    connection.disconnect()
                }
                if (!partial.renameTo(File(path))) throw IOException("cannot rename $partial")
                delegate.Downloaded(path)
            } catch (ex: Exception) {
                partial.delete()
                delegate.DownloadError()
            }
        }
    }

    companion object {
        fun getPdfPathTemporary(context: Context, url: String): String =
            File(context.cacheDir, extractFileName(url)).absolutePath

        /** Where edition ed's pages are kept for reading offline. */
        fun getPdfPath(context: Context?, url: String, ed: String): String =
            File(File(context?.filesDir, ed), extractFileName(url)).absolutePath

        fun extractFileName(path: String): String = path.substring(path.lastIndexOf('/') + 1)
    }
}
