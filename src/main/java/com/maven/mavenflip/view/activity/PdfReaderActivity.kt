package com.maven.mavenflip.view.activity

import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.adapter.PdfReaderAdapter
import com.maven.mavenflip.view.fragment.PdfViewFragment

/**
 * Shows the "pages" of its Intent, one a screen in portrait and as two-page spreads in landscape.
 * "online" reads them from the temporary download path instead of the edition's folder.
 */
class PdfReaderActivity : FragmentActivity(), PdfViewFragment.OnPdfReaderListener {
    private val pager: ViewPager by lazy { findViewById(R.id.readerPager) }
    private var isDoublePage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val configuration = resources.configuration
        isDoublePage = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val nightMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Registered before super.onCreate, so that fragments restored after a rotation get it too.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is PdfViewFragment) fragment.setProperties(this, nightMode)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_reader)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val pages = intent.getSerializableExtra("pages") as ArrayList<Page>? ?: ArrayList()
        pager.adapter = PdfReaderAdapter(supportFragmentManager, intent.getBooleanExtra("online", false), pages, isDoublePage)
    }

    /** pageId counts from 1; a spread item i holds pages 2i - 1 and 2i (counted from 0). */
    override fun navigate(pageId: Int) {
        pager.currentItem = if (isDoublePage) pageId / 2 else pageId - 1
    }

    override fun onTap() {
        val bar = actionBar ?: return
        if (bar.isShowing) bar.hide() else bar.show()
    }

    override fun onLongTap() {
        val text = getString(R.string.page_of, pager.currentItem + 1, pager.adapter?.count ?: 0)
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
