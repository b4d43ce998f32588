/*
 * Covers PanelClientSessionManager's local field checks and the headers that the panel client's
 * interceptor adds. Both run on a PanelGraph made per test instance, whose apiCalls counts how
 * often the session manager asked for the API.
 */
package com.example.data.panel

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PanelClientSessionManager's local checks and the panel client's request headers. */
@RunWith(RobolectricTestRunner::class)
class ClientAccessTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val graph = PanelGraph(app)
    private val session get() = graph.session
    /**
     * Reads the current state, and fails with a cast error if the manager is not unauthenticated.
     */
    private val unauthenticated get() = session.authState.value as ClientAuthState.Unauthenticated

    /** The refusals themselves run through the access screen (ClientAccessStartTest). */
    @Test
    fun signUpFieldsAreCheckedBeforeAnyPanelCall() = runBlocking {
        // Each rejected field comes back as false paired with its message: a one-letter or blank
        // name, an e-mail with nothing after the @, or one with no @ at all.
        assertEquals(false to "Informe seu nome completo.", session.requestEmailVerificationCode("A", "ana@example.com"))
        assertEquals(false to "Informe um e-mail válido.", session.requestEmailVerificationCode("Ana Souza", "ana@"))
        assertEquals(false to "Informe seu nome completo.", session.registerClient(" ", "ana@example.com"))
        assertEquals(false to "Informe um e-mail válido.", session.registerClient("Ana Souza", "ana.example.com"))
        // Zero API lookups proves the rejections happen locally.
        assertEquals(0, graph.apiCalls)
        // The state keeps the message of the last rejection, and nothing is left submitting.
        assertEquals("Informe um e-mail válido.", unauthenticated.errorMessage)
        assertFalse(unauthenticated.isSubmitting || session.isAccessAllowed())
    }

    @Test
    fun headerInterceptorSignsPanelCallsOnly() {
        PanelGraph.saveSessionToken(app, "tok-1")
        val seen = mutableListOf<Request>()
        // This interceptor sits after the graph's header interceptor. It records the request
        // already signed and answers 200 itself, so no call leaves the machine.
        val client = graph.client.newBuilder().addInterceptor(Interceptor { chain ->
            seen += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }).build()
        // Only the first URL gets signed: it is HTTPS, on the panel host and under /api/apk/v1/. A
        // media path, plain http and another host get neither header.
        listOf(
            "https://panel.example/api/apk/v1/home",
            "https://panel.example/api/apk/v1/live-radios/lr1/listen",
            "https://panel.example/media/tracks/1.wav",
            "http://panel.example/api/apk/v1/home",
            "https://cdn.example/api/apk/v1/home",
        ).forEach { client.newCall(Request.Builder().url(it).build()).execute().close() }

        val device = session.resolveDeviceId()
        assertTrue(device.isNotBlank())
        assertEquals("Bearer tok-1" to device, seen[0].header("Authorization") to seen[0].header("X-UpMusic-Device-ID"))
        assertTrue(seen.drop(1).all { it.header("Authorization") == null && it.header("X-UpMusic-Device-ID") == null })
    }

    companion object {
        /**
         * Runs once before the tests and blocks until the panel server accepts connections.
         */
        @JvmStatic
        @BeforeClass
        fun standIn() = PanelGraph.awaitStandIn()
    }
}
