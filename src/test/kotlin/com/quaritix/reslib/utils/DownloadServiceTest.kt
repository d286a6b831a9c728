/*
 * Runs DownloadService's intent handling directly, against a loopback server that serves 100,000
 * known bytes at /app.apk. Any other path gets HttpServer's own 404, because no context matches
 * it. The receiver records each progress report together with the file's length at that moment.
 * This lets the tests check that progress only rises, that 100 comes once and only after the last
 * byte is on disk, and that a failed download leaves nothing behind.
 */
package com.quaritix.reslib.utils

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadServiceTest {

    private lateinit var server: HttpServer
    /**
     * toByte wraps, so the content cycles through 0..255; a byte written at the wrong offset would
     * show up in the content comparison.
     */
    private val apk = ByteArray(100_000) { it.toByte() }
    private val dest = File(RuntimeEnvironment.getApplication().cacheDir, "apk/app.apk")
    // progress and the file's length at the moment it was reported
    private val reports = mutableListOf<Pair<Int, Long>>()

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun download(path: String) {
        // no handler: the report runs at once on the downloading thread
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                // Every report is expected to carry result code 8344.
                assertEquals(8344, resultCode)
                reports += resultData.getInt("progress") to dest.length()
            }
        }
        val intent = Intent()
            .putExtra("url", "http://127.0.0.1:${server.address.port}$path")
            .putExtra("dest", dest.path)
            .putExtra("receiver", receiver)
        // handleIntent calls the service's intent handler on this thread, so all reports are in
        // when download returns.
        Robolectric.buildIntentService(DownloadService::class.java, intent).create().handleIntent()
    }

    @Test
    fun reportsRisingProgressAnd100OnlyOnceTheFileIsComplete() {
        download("/app.apk")

        val progress = reports.map { it.first }
        // Progress equal to its own sorted, de-duplicated copy means strictly rising values with
        // no repeats.
        assertEquals(progress.sorted().distinct(), progress)
        assertTrue(progress.size > 2)
        // The last report must be 100 with the full length already on disk.
        assertEquals(100 to apk.size.toLong(), reports.last())
        assertEquals(1, progress.count { it == 100 })
        assertArrayEquals(apk, dest.readBytes())
    }

    @Test
    fun aFailedDownloadReportsNo100AndLeavesNoFile() {
        download("/missing.apk")

        assertFalse(reports.any { it.first == 100 })
        // The failed download must not leave a partial file at dest.
        assertFalse(dest.exists())
    }
}
