package com.maven.mavenflip

import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric, the host here; no test, so Surefire runs it only when named:
 * mvn test -Dtest=StartReader -Dpdfs=<folder of PDF files> [-Dland=true]
 * Each PDF, sorted by name, becomes a page of edition ed1, read offline.
 */
@RunWith(RobolectricTestRunner::class)
class StartReader {

    @Test
    fun start() {
        if (System.getProperty("land") == "true") RuntimeEnvironment.setQualifiers("+land")
        val folder = File(System.getProperty("pdfs") ?: error("give -Dpdfs=<folder of PDF files>"))
        val pages = folder.listFiles { file -> file.name.endsWith(".pdf") }!!.sortedBy { it.name }.map { file ->
            page(file.name).also { file.copyTo(editionFile(it), overwrite = true) }
        }
        val reader = launchReader(pages)
        waitFor(5) { pages.isEmpty() || loaded(fragmentAt(reader, 0)) }
        println("PdfReaderActivity shows ${pages.size} pages in ${pager(reader).adapter!!.count} items")
        for (fragment in reader.supportFragmentManager.fragments.filterIsInstance<PdfViewFragment>()) {
            val arguments = fragment.requireArguments()
            val files = listOfNotNull(arguments.getSerializable("page"), arguments.getSerializable("page2"))
                .joinToString(" + ") { (it as Page).pdf }
            println(fragment.javaClass.simpleName + " " + files + ": " + if (loaded(fragment)) "loaded" else "still loading")
        }
    }
}
