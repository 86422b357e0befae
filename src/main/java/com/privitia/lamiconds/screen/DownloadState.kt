package com.privitia.lamiconds.screen

import com.privitia.lamiconds.model.DownloadInfo
import com.privitia.lamiconds.model.ModInfo

/** The state the screens share: the opened mod and its download. */
object DownloadState {
    var mod: ModInfo? = null
    var downloadInfo: DownloadInfo? = null
    @Volatile
    var isDownloading = false
    var isDownloaded = false
    var downloadPath: String? = null
}
