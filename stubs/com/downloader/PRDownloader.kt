// Stand-in for the PRDownloader library, which no registry here serves: the members the app calls.
// Downloads with java.net on a background thread, calling the listeners on the main thread.
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlin.concurrent.thread

object PRDownloader {
    internal val running: MutableSet<DownloadRequest> = Collections.synchronizedSet(HashSet())

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequest(url, File(dirPath, fileName))

    fun cancelAll() = synchronized(running) {
        running.forEach { it.cancelled = true }
        running.clear()
    }
}

class Progress(val currentBytes: Long, val totalBytes: Long)

/**
 * Carries nothing in this stub, while PRDownloader's Error tells whether it was a server or a
 * connection error.
 */
class Error

fun interface OnStartOrResumeListener { fun onStartOrResume() }

fun interface OnPauseListener { fun onPause() }

fun interface OnProgressListener { fun onProgress(progress: Progress) }

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

class DownloadRequest internal constructor(private val url: String, private val file: File) {
    @Volatile
    internal var cancelled = false
    private var onStartOrResume: OnStartOrResumeListener? = null
    private var onProgress: OnProgressListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun build() = this

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { onStartOrResume = listener }

    /**
     * Ignores the listener here, so onPause is never called, unlike PRDownloader, which calls it
     * when a download is paused.
     */
    fun setOnPauseListener(listener: OnPauseListener) = this

    fun setOnProgressListener(listener: OnProgressListener) = apply { onProgress = listener }

    /**
     * Returns nothing in this stub, while PRDownloader's start gives back the download id.
     */
    fun start(listener: OnDownloadListener) {
        PRDownloader.running.add(this)
        thread {
            try {
                post { onStartOrResume?.onStartOrResume() }
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode !in 200..299) throw IOException()
                    val totalBytes = connection.contentLengthLong
                    file.parentFile?.mkdirs()
                    connection.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var currentBytes = 0L
                            while (!cancelled) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                currentBytes += count
                                val progress = Progress(currentBytes, totalBytes)
                                post { onProgress?.onProgress(progress) }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                post { listener.onDownloadComplete() }
            } catch (_: IOException) {
                post { listener.onError(Error()) }
            } finally {
                PRDownloader.running.remove(this)
            }
        }
    }

    private fun post(action: () -> Unit) {
        mainHandler.post { if (!cancelled) action() }
    }
}
