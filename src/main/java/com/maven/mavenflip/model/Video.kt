package com.maven.mavenflip.model

import java.io.Serializable

class Video : Serializable {
    var x: Int = 0
    var y: Int = 0
    var width: Int = 0
    var height: Int = 0
    /** 1 when the video is played from the network, else from the edition's downloaded copy. */
    var online: Int = 0
    var href: String = ""
    var video_id: String = ""
    var dbId: Int = 0
}
