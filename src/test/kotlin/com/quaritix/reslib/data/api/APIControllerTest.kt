/*
 * Tests IResponseAPI's request helpers against a loopback HttpServer that answers every path with
 * the current value of body. Each callback is recorded as a string in events, so a test can check
 * the callbacks' order and arguments. setUp builds the activity, starts the server and points
 * REQUEST_HOST at it, so each test only sets body and then calls requestGetAPI or requestPostAPI.
 * Callbacks may arrive after the call returns, so awaitEvents runs the main looper until the
 * expected number of events is in.
 */
package com.quaritix.reslib.data.api

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/**
 * Every property has a default, so Kotlin also gives this class a no-argument constructor; the
 * error bodies in these tests leave out data, which then stays null.
 */
class Payload(var code: Int = -1, var msg: String = "", var data: String? = null)

@RunWith(RobolectricTestRunner::class)
class APIControllerTest {

    private lateinit var server: HttpServer
    private var body = ""
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity

    /**
     * Each callback appends one line to events, and obtainContext hands back the activity from
     * setUp, so setUp must run before any request.
     */
    private val api = object : IResponseAPI {
        override fun obtainContext(): Context? = activity
        override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
            events += "failed $url $msg $jsonCode"
        }
        override fun onTokenLose() {
            events += "tokenLose"
        }
        override fun on500Error(url: String, msg: String?, jsonCode: Int) {
            events += "500 $msg $jsonCode"
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // HttpServer reads -1 as "no body at all" and 0 as a chunked body of unknown length,
            // so an empty answer has to go out as -1.
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Port 0 lets the system pick a free port, and REQUEST_HOST is set from it after start,
        // once the real port is known.
        REQUEST_HOST = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * Polls for up to 10 seconds, in 10 ms steps, until at least count events exist.
     */
    private fun awaitEvents(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (events.size < count && System.currentTimeMillis() < end) {
            // Runs the tasks queued on Robolectric's main looper, so callbacks posted to the main
            // thread get delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The list itself is the failure message, so a timeout shows which callbacks did arrive;
        // more events than count also fails.
        assertEquals(events.toString(), count, events.size)
    }

    private fun get(answer: String) {
        body = answer
        api.requestGetAPI<Payload>("/x", { _, data -> events += "loaded ${data?.data}" }, "k" to "v")
    }

    @Test
    fun codeZeroReachesOnLoadedWithTheParsedModel() {
        get("""{"code":0,"msg":"ok","data":"d1"}""")
        awaitEvents(1)
        assertEquals("loaded d1", events[0])
    }

    @Test
    fun code401ReportsTheMessageThenLosesTheToken() {
        get("""{"code":401,"msg":"token无效"}""")
        awaitEvents(2)
        // The failure report must come before tokenLose, and both must come from the same reply.
        assertEquals(listOf("failed /x token无效 401", "tokenLose"), events)
    }

    @Test
    fun code500GoesToOn500ErrorWithMinusOne() {
        body = """{"code":500,"msg":"内部错误"}"""
        api.requestPostAPI<Payload>("/x", { _, _ -> events += "loaded" }, "k" to "v")
        awaitEvents(1)
        // The expected jsonCode is -1, not the 500 from the body.
        assertEquals("500 内部错误 -1", events[0])
    }

    @Test
    fun otherCodesReportTheServerMessage() {
        get("""{"code":7,"msg":"手机号未注册"}""")
        awaitEvents(1)
        assertEquals("failed /x 手机号未注册 7", events[0])
    }

    @Test
    fun emptyBodyAndRefusedConnectionReportTheLocalMessages() {
        get("")
        awaitEvents(1)
        assertEquals("failed /x 服务器返回数据为空 -1", events[0])
        // With the server stopped, the connection is refused, which must give a different local
        // message from an empty body.
        server.stop(0)
        api.requestGetAPI<Payload>("/x", { _, _ -> events += "loaded" })
        awaitEvents(2)
        assertEquals("failed /x 服务器无响应，请稍后重试 -1", events[1])
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the test expects the network-unavailable message.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        api.requestGetAPI<Payload>("/x", { _, _ -> events += "loaded" })
        awaitEvents(3)
        assertEquals("failed /x 网络不可用，请检查网络连接 -1", events[2])
    }

    @Test
    fun theWaitingLayerIsGoneAfterwards() {
        body = """{"code":3,"msg":"失败"}"""
        api.requestPostAPIWithLoading<Payload>("/x", { _, _ -> events += "loaded" }, "k" to "v")
        awaitEvents(1)
        // The waiting layer must be hidden again after a failed reply as well as after a
        // successful one.
        assertFalse(WaitingLayerUtils.isShowing)
        body = """{"code":0,"msg":"ok","data":"d2"}"""
        api.requestGetAPIWithLoading<Payload>("/x", { _, data -> events += "loaded ${data?.data}" })
        awaitEvents(2)
        assertEquals("loaded d2", events[1])
        assertFalse(WaitingLayerUtils.isShowing)
    }
}
