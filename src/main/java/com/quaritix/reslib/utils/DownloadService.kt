/*
 * Handles one download per intent on the IntentService worker thread, which takes queued intents
 * one at a time. Bytes stream from an HttpURLConnection into the dest file. Progress reaches the
 * caller's ResultReceiver only when the percentage changes, with the final 100 or -1 sent once the
 * streams are closed.
 */
package com.quaritix.reslib.utils

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 下载 "url" 到文件 "dest"，进度（0-100）以结果码 UPDATE_PROGRESS、键 "progress" 发给 "receiver"；
 * 100 只在文件写完后发出，下载失败时删掉没下完的文件并发出 -1
 */
class DownloadService : IntentService("DownloadService") {

    companion object {
        const val UPDATE_PROGRESS = 8344
    }

    override fun onHandleIntent(intent: Intent?) {
        // A missing url or dest ends the request with nothing sent. A missing receiver still
        // downloads, just without reports.
        val url = intent?.getStringExtra("url") ?: return
        val dest = intent.getStringExtra("dest") ?: return
        val receiver = intent.getParcelableExtra<ResultReceiver>("receiver")
        val file = File(dest)
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Any status outside 2xx goes to the catch, which deletes the file and reports -1.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // contentLength is -1 when the server sends no length. Every percentage then stays 0
            // until the final 100.
            val total = connection.contentLength.toLong()
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var last = -1
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        done += count
                        // Example: 30000 of 120000 bytes gives 25. Reaching 100 here is held back,
                        // so that value is sent only after the file is closed.
                        val progress = if (total > 0) (done * 100 / total).toInt() else 0
                        if (progress != last && progress < 100) {
                            last = progress
                            send(receiver, progress)
                        }
                    }
                }
            }
            // Reached only after both streams are closed without an exception.
            send(receiver, 100)
        } catch (e: IOException) {
            e.printStackTrace()
            file.delete()
            send(receiver, -1)
        }
    }

    private fun send(receiver: ResultReceiver?, progress: Int) {
        receiver?.send(UPDATE_PROGRESS, Bundle().apply { putInt("progress", progress) })
    }
}
