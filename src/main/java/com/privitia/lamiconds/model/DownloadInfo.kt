package com.privitia.lamiconds.model

/** Where a mod's file is downloaded from, and the name it is saved under. */
data class DownloadInfo(val url: String, val fileName: String)
