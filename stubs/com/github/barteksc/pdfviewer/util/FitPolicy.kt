// Stand-in for the unavailable PDF viewer library (com.github.barteksc.pdfviewer): no registry here
// serves it. Only the policy this app names; without one, pages are scaled to the view's width.
package com.github.barteksc.pdfviewer.util

enum class FitPolicy {
    /** Each page fits inside both the view's width and its height. */
    BOTH
}
