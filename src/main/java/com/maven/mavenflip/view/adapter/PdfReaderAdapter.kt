/*
 * Builds one fragment per pager screen from the page list, passing the online flag and the pages
 * for that screen as arguments. Double-page mode shows the first page alone in a
 * PdfViewLandscapeFragment and then pairs of pages; otherwise each screen is one page in a
 * PdfViewFragment.
 */
package com.maven.mavenflip.view.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment

class PdfReaderAdapter(
    fm: FragmentManager,
    private val isOnline: Boolean,
    private val pages: List<Page>,
    private val isDoublePage: Boolean
) : FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        // The extra screen is the lone first page; with 5 pages this gives 1 + 5/2 = 3 screens:
        // page 0, then pages 1–2, then pages 3–4.
        if (isDoublePage) return 1 + pages.size / 2
        return pages.size
    }

    override fun getItem(index: Int): Fragment {
        val args = Bundle()
        args.putBoolean("online", isOnline)

        val fragment: PdfViewFragment
        val page: Page
        var page2: Page? = null

        if (isDoublePage) {
            fragment = PdfViewLandscapeFragment()
            if (index > 0) {
                page = pages[(index * 2) - 1]
                // The second page is added only if the pair's first page is not the last one; with
                // 4 pages, screen 2 shows page 3 alone.
                if ((index * 2) - 1 < pages.size - 1) {
                    page2 = pages[index * 2]
                }
            } else {
                page = pages[0]
            }
        } else {
            fragment = PdfViewFragment()
            page = pages[index]
        }

        args.putSerializable("page", page)

        if (page2 != null) {
            args.putSerializable("page2", page2)
        }

        fragment.arguments = args
        return fragment
    }
}
