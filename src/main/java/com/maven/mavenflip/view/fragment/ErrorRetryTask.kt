package com.maven.mavenflip.view.fragment

import java.util.Timer
import java.util.TimerTask

/**
 * Tries the fragment's page again on its activity's UI thread, when it still has an activity, and
 * cancels the timer that fired it, so that the timer's thread ends.
 */
class ErrorRetryTask(private val fragment: PdfViewFragment, private val timer: Timer) : TimerTask() {
    override fun run() {
        timer.cancel()
        fragment.activity?.runOnUiThread(MissingFileRunnable(fragment))
    }
}
