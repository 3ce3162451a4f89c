package com.maven.mavenflip.view.fragment

import java.util.TimerTask

/** Tries the fragment's page again on its activity's UI thread, when it still has an activity. */
class ErrorRetryTask(private val fragment: PdfViewFragment) : TimerTask() {
    override fun run() {
        fragment.activity?.runOnUiThread(MissingFileRunnable(fragment))
    }
}
