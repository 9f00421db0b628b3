package com.pribelio.function.online

import java.io.File

/**
 * An online resource, such as a guide video: its texts (or string resource ids in extraColor and
 * extraInt), colour, icon and placeholder drawable ids (selectedIndex, lastIndex), images, size,
 * and the file it downloads to: dir/md5FileName, named by the MD5 of its URL.
 */
class EffectInfo {
    var effectId: String = ""
    var type: Int = 0
    var title: String? = null
    var detailed: String? = null
    var color: Int? = null
    var extraColor: Int? = null
    var extraInt: Int? = null
    var selectedIndex: Int = 0
    /**
     * Unset when -1.
     */
    var lastIndex: Int = -1
    var firstSmallImgUrl: String? = null
    var firstBigImgUrl: String? = null
    var downloadUrl: String = ""
    var width: Int = 0
    var height: Int = 0
    /**
     * OnlineDataManager overwrites it after each list is read, so a value in the JSON doesn't
     * last.
     */
    var dir: String = ""

    /**
     * Recomputed from downloadUrl on each read, with the same naming as OnlineEffect, so equal
     * URLs give equal names.
     */
    val md5FileName: String
        get() = OnlineEffect.md5Name(downloadUrl)

    val filePath: String
        get() = File(dir, md5FileName).path
}
