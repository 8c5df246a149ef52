/*
 * Runs the real MainActivity under Robolectric and checks both SDK objects it builds. Purchase
 * tests start a PurchaseFlow that suspends until an update arrives. The billing client here
 * answers each launch by posting a user-canceled update to the main looper, so a test either idles
 * the looper to deliver it or calls onPurchasesUpdated directly. HTTP tests enqueue one canned
 * response on a local MockWebServer, call the activity's HttpService, and inspect what the server
 * received.
 */
package io.tormera.sdk

import android.os.Looper
import com.Cydelia.rts.MainActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Opted in for Deferred.getCompleted, which throws when the coroutine has not finished yet.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity; setup() has
     * already run onCreate, so both SDK fields are set.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val events = mutableListOf<AnalyticsEvent>()
    private val server = MockWebServer()
    private val url get() = server.url("/").toString()
    private val http get() = activity.httpService

    @After
    fun shutDown() = server.shutdown()

    // Runs on this (main) thread until it suspends; getCompleted() fails where no update resumed it.
    private fun purchase(productId: String) = CoroutineScope(Dispatchers.Unconfined).async {
        PurchaseFlow(activity.purchaseManager, PurchaseRequest(productId, "d"), { events += it }, activity).run()
    }

    /**
     * Runs the tasks queued on Robolectric's main looper, which is how the posted cancel update
     * gets delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun unpaidPurchaseFails() {
        val first = purchase("gems")
        idle()
        assertTrue(first.getCompleted() is PurchaseResult.PurchaseFailure)
        assertEquals(listOf("purchase_initiated gems", "purchase_failed gems"), events.map { "${it.name} ${it.data["product_id"]}" })
    }

    @Test
    fun secondPurchaseWhileFirstWaitsIsRefused() {
        val first = purchase("gems")
        // The second call completes at once with a refusal while the first still waits; idling
        // then fails the first with the cancel.
        assertEquals(PurchaseResult.PurchaseFailure("Purchase already in progress"), purchase("gold").getCompleted())
        idle()
        assertTrue(first.getCompleted() is PurchaseResult.PurchaseFailure)
    }

    @Test
    fun paidUpdateSucceeds() {
        val first = purchase("gems")
        // Called before idle(), so the queued cancel never runs here; it would be dropped anyway,
        // since pendingContinuation is already null.
        activity.purchaseManager.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), listOf(Purchase(listOf("gems"))))
        assertTrue(first.getCompleted() is PurchaseResult.PurchaseSuccess)
    }

    @Test
    fun getWithHeaderReturnsBody() = runBlocking {
        server.enqueue(MockResponse().setBody("hello"))
        assertEquals("hello", http.fetchString(RequestData(url, mapOf("X-Key" to "k"))))
        val request = server.takeRequest()
        assertEquals("GET k", "${request.method} ${request.getHeader("X-Key")}")
    }

    @Test
    fun postSendsJsonBody() = runBlocking {
        server.enqueue(MockResponse())
        http.fetchString(PostRequestData(url, emptyMap(), "{}"))
        val request = server.takeRequest()
        assertEquals("POST {}", "${request.method} ${request.body.readUtf8()}")
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
    }

    @Test
    fun fetchStreamReturnsBytes() = runBlocking {
        server.enqueue(MockResponse().setBody("bytes"))
        assertEquals("bytes", http.fetchStream(RequestData(url, emptyMap())).use { String(it.readBytes()) })
    }

    @Test
    fun notFoundThrowsHttpStatus() {
        server.enqueue(MockResponse().setResponseCode(404))
        // runBlocking sits inside the lambda so the exception escapes it and reaches assertThrows.
        val e = assertThrows(NetworkException.HttpStatusException::class.java) { runBlocking { http.fetchString(RequestData(url, emptyMap())) } }
        assertEquals(404, e.code)
    }

    @Test
    fun closedServerThrowsConnection() {
        // Taken before shutdown so the request targets a port nothing listens on.
        val closed = url
        server.shutdown()
        val e = assertThrows(NetworkException.ConnectionException::class.java) { runBlocking { http.fetchString(RequestData(closed, emptyMap())) } }
        assertTrue(e.message, e.message!!.startsWith("IOException: "))
    }

    @Test
    fun buildErrorMessage() {
        val executor = http as HttpRequestExecutor
        val problems = listOf("SSL handshake aborted")
        // The match ignores case, and the message uses the listed spelling rather than the
        // exception's.
        assertEquals("IOException: SSL handshake aborted", executor.buildErrorMessage(IOException("ssl handshake aborted: x"), "IOException", problems))
        // With no exception message nothing matches, so only the label comes back.
        assertEquals("IOException", executor.buildErrorMessage(IOException(), "IOException", problems))
    }

}
