/*
 * Runs UpgradeService under Robolectric against a MockWebServer. It checks the saved files, the
 * EventBus events and the installer intent the service starts. Each test registers itself as a
 * subscriber, queues responses and starts the service through start. It then polls with until,
 * idling the main looper, until the expected file, activity or event appears.
 */
package com.pelledex.hls

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.pelledex.hls.entity.Constant
import com.pelledex.hls.entity.UpgradeDownloadEvent
import com.pelledex.hls.entity.UpgradeFailEvent
import com.pelledex.hls.server.UpgradeService
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpgradeServiceTest {
    private val server = MockWebServer()
    /**
     * Every event received, in arrival order. It is copy-on-write because the service may post
     * from its download thread while the test reads.
     */
    private val events = CopyOnWriteArrayList<Any>()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 10000 bytes whose values cycle through the byte range, so a truncated or reordered file
     * fails the check.
     */
    private val body = ByteArray(10000) { it.toByte() }

    /**
     * Subscribing to Any collects every event type posted to the default bus.
     */
    @Subscribe
    fun onEvent(event: Any) { events += event }

    @Before
    fun setUp() {
        EventBus.getDefault().register(this)
        // FileProvider caches its roots statically; Robolectric gives each test new storage folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        server.shutdown()
    }

    /**
     * Queues one 200 response carrying the full body.
     */
    private fun ok() = server.enqueue(MockResponse().setBody(Buffer().write(body)))

    /**
     * Robolectric records the start intent instead of running the service. This helper builds the
     * service from that intent, creates it and delivers the intent once with start id 1. It
     * returns the controller so a test can deliver the intent again.
     */
    private fun start(url: String) = UpgradeService.start(app, url).let {
        Robolectric.buildService(UpgradeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Polls for up to ten seconds and fails on timeout. Idling the main looper each round lets
     * work posted to the main thread run.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * True only when the file holds exactly the served bytes; a missing file has length 0.
     */
    private fun downloaded(name: String) = File(Constant.PATH_APK + name).let { it.length() == 10000L && it.readBytes().contentEquals(body) }

    @Test
    fun downloadsReportsProgressAndOpensInstaller() {
        ok()
        // The query ?v=2 must be dropped, so the file is saved as app.apk.
        start(server.url("/app.apk?v=2").toString())
        var intent: Intent? = null
        until { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertTrue(downloaded("app.apk"))
        // The final event is a 100 percent progress report.
        assertEquals(UpgradeDownloadEvent(100), events.last())
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("content://com.zhpphls.maotaovideo.vmFileProvider/apk/app.apk", intent!!.data.toString())
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent!!.flags)
    }

    @Test
    fun downloadsEachUrlAndRefusesWhileBusy() {
        // The server holds both requests until the responses are queued, so the second start meets a running download.
        val service = start(server.url("/a.apk").toString() + "|" + server.url("/b.apk"))
        // Delivers the intent again while the first download is still held by the server.
        service.startCommand(0, 2)
        assertEquals("正在下载中...", ShadowToast.getTextOfLatestToast())
        // The second response is chunked in 4096-byte pieces, so that file arrives over several
        // reads.
        ok(); server.enqueue(MockResponse().setChunkedBody(Buffer().write(body), 4096))
        until { downloaded("a.apk") && downloaded("b.apk") }
        // One request per URL shows that the refused second start fetched nothing.
        assertEquals(2, server.requestCount)
        // Progress stays within 0 to 100 for both files.
        assertTrue(events.all { it !is UpgradeDownloadEvent || it.progress in 0..100 })
    }

    @Test
    fun failedDownloadPostsFailureAndOpensNothing() {
        // The first request fails with 404, and the second response serves the retry.
        server.enqueue(MockResponse().setResponseCode(404))
        ok()
        val service = start(server.url("/c.apk").toString())
        until { events.any { it is UpgradeFailEvent } }
        // A failed download starts no installer.
        assertNull(shadowOf(app).nextStartedActivity)
        // Delivering the same intent again shows the service is no longer busy and retries the
        // URL.
        service.startCommand(0, 2)
        until { downloaded("c.apk") }
    }
}
