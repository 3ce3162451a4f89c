package com.maven.mavenflip.model

import java.io.Serializable

/** One page of an edition: its PDF and the boxes on it, in the page's own units (width x height). */
class Page : Serializable {
    var cd: String = ""
    var ed: String = ""
    var pdf: String = ""
    var width: Int = 0
    var height: Int = 0
    var links: List<Link> = ArrayList()
    var videos: MutableList<Video> = ArrayList()
    var galleries: List<Gallery> = ArrayList()
}
