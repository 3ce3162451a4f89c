/*
 * A box on a Page, in the page's units; zero by default.
 */
package com.maven.mavenflip.model

import java.io.Serializable

class Gallery : Serializable {
    var x: Int = 0
    var y: Int = 0
    var width: Int = 0
    var height: Int = 0
}
