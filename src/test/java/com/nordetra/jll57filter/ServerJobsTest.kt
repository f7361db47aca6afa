/*
 * Robolectric tests for the bridge messages that make HTTP calls: draw-history fetches and licence
 * requests. They run against StubServer, started as a separate Java process on a free local port
 * before all tests and destroyed after them. Draw fetches are pointed at it through the
 * jll57.lotteryUrl system property, while licence calls take the address from the posted message.
 * The activity answers from another thread, so answer polls for a new page script while running
 * the main looper, then parses that script with lastPageCall.
 */
package com.nordetra.jll57filter

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The jobs that post to a server, run against the stand-in stubs/StubServer.java on this machine.
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    companion object {
        /**
         * Binding port 0 lets the system pick a free port, and closing the socket at once lets the
         * server process bind that number.
         */
        val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port"
        lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // Runs the source file with the test JVM's own java launcher. The path is relative, so
            // the tests must run from the project root, and inheritIO sends the server's output to
            // the test log.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "$port").inheritIO().start()
            val deadline = System.currentTimeMillis() + 60_000
            // Polls every 200 ms until a connection succeeds, and fails early if the process has
            // exited or 60 seconds have passed.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                assertTrue("stand-in server did not start", server.isAlive && System.currentTimeMillis() < deadline)
                Thread.sleep(200)
            }
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = server.destroy()
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    // Posts to the bridge, waits for the app's thread to answer the page, and gives the answer's arguments.
    fun answer(json: String, function: String): JSONArray {
        // The script already evaluated is recorded, so only a new evaluation counts as the answer.
        val before = shadowOf(webView).lastEvaluatedJavascript
        postToBridge(webView, json)
        val deadline = System.currentTimeMillis() + 30_000
        // Waits up to 30 seconds, idling the main looper each round so that results posted to it
        // are evaluated. After a timeout, the old script is parsed and fails the prefix check
        // unless it called the same function.
        while (shadowOf(webView).lastEvaluatedJavascript == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return lastPageCall(webView, function)
    }

    /**
     * Argument 2 is a JSON string whose rows sit under data.prize_history_list.
     */
    fun history(args: JSONArray) = JSONObject(args.getString(2)).getJSONObject("data").getJSONArray("prize_history_list")

    @Test
    fun fetchesTheAskedNumberOfDistinctDraws() {
        System.setProperty("jll57.lotteryUrl", "$base/workapi/prize_history_list")
        val args = answer("""{"type":"fetchLotteryData","requestId":"r1","lotteryType":"qxc","count":150}""", "JLLNativeLotteryResult")
        assertEquals("r1", args.getString(0))
        assertTrue(args.getBoolean(1))
        assertEquals("获取成功", args.getString(3))
        val rows = history(args)
        // All 150 periods must differ, and qxc draws have seven digits.
        assertEquals(150, (0 until rows.length()).map { rows.getJSONObject(it).getString("period") }.toSet().size)
        assertEquals(7, rows.getJSONObject(0).getString("numbers").length)
    }

    @Test
    fun fetchRaisesASmallCountToFive() {
        System.setProperty("jll57.lotteryUrl", "$base/workapi/prize_history_list")
        // A count of 2 comes back as 5 rows, and pl5 draws have five digits.
        val rows = history(answer("""{"type":"fetchLotteryData","requestId":"r2","lotteryType":"pl5","count":2}""", "JLLNativeLotteryResult"))
        assertEquals(5, rows.length())
        assertEquals(5, rows.getJSONObject(0).getString("numbers").length)
    }

    @Test
    fun fetchWithNoServerAnswersFalseWithAMessage() {
        // Nothing listens on a port that was just freed, so the connection is refused.
        System.setProperty("jll57.lotteryUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/workapi/prize_history_list")
        val args = answer("""{"type":"fetchLotteryData","requestId":"r3","lotteryType":"pl5","count":150}""", "JLLNativeLotteryResult")
        assertFalse(args.getBoolean(1))
        assertTrue(args.getString(3).isNotBlank())
    }

    @Test
    fun licenceServerRefusalReachesThePage() {
        for (action in listOf("activate", "verify")) {
            val args = answer("""{"type":"licenseServer","action":"$action","requestId":"$action","baseUrl":"$base/","deviceId":"0123ABCD89EF4567","code":"JLL-V1-Y-0123ABCD-20270101-SIG","license":""}""", "JLLNativeLicenseResult")
            // The server answers 403, and its msg reaches the page as argument 3, with empty
            // strings at 2 and 4.
            assertEquals(listOf(action, false, "", "授权服务拒绝：激活码无效或未授权", ""), (0 until 5).map { args.get(it) })
        }
    }

    @Test
    fun licenceRequestWithoutAnAddressIsNotSent() {
        // A blank baseUrl is rejected before any request is sent.
        val args = answer("""{"type":"licenseServer","action":"activate","requestId":"r4","baseUrl":" ","deviceId":"0123ABCD89EF4567","code":"X"}""", "JLLNativeLicenseResult")
        assertFalse(args.getBoolean(1))
        assertEquals("未配置授权服务地址，请联系客服", args.getString(3))
    }
}
