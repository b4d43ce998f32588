package com.example.data.panel

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The licence and sign-in calls of PanelClientSessionManager against the stand-in, which refuses. */
@RunWith(RobolectricTestRunner::class)
class ClientAccessTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val graph = PanelGraph(app)
    private val session get() = graph.session
    private val unauthenticated get() = session.authState.value as ClientAuthState.Unauthenticated

    @Test
    fun activationIsRefusedAndShortCodesNeverReachThePanel() = runBlocking {
        assertEquals(false to "Digite o código de ativação com exatamente 8 números.", session.activateWithCode("1234-56"))
        assertEquals(0, graph.apiCalls)

        val (ok, message) = session.activateWithCode("1234-5678")
        assertFalse(ok)
        assertEquals("Código de ativação não reconhecido por este servidor.", message)
        assertEquals(message, unauthenticated.errorMessage)
        assertEquals("12345678" to false, unauthenticated.prefillCode to unauthenticated.isSubmitting)
        assertFalse(session.isAccessAllowed() || session.hasSavedToken())
    }

    @Test
    fun emailCodeRequestIsRefusedAfterLocalChecks() = runBlocking {
        assertEquals(false to "Informe seu nome completo.", session.requestEmailVerificationCode("A", "ana@example.com"))
        assertEquals(false to "Informe um e-mail válido.", session.requestEmailVerificationCode("Ana Souza", "ana@"))
        assertEquals(0, graph.apiCalls)

        val (sent, message) = session.requestEmailVerificationCode("Ana Souza", "ana@example.com")
        assertFalse(sent)
        assertEquals("Cadastro indisponível: período de teste já utilizado.", message)
        assertEquals(message, unauthenticated.errorMessage)
        assertNull(unauthenticated.pendingEmailVerificationFor)
    }

    @Test
    fun registrationIsRefusedAfterLocalChecks() = runBlocking {
        assertEquals(false to "Informe seu nome completo.", session.registerClient(" ", "ana@example.com"))
        assertEquals(false to "Informe um e-mail válido.", session.registerClient("Ana Souza", "ana.example.com"))
        assertEquals(0, graph.apiCalls)

        val (registered, message) = session.registerClient("Ana Souza", "ana@example.com", "(11) 98765-4321", "", "123456")
        assertFalse(registered)
        assertEquals("Cadastro indisponível: período de teste já utilizado.", message)
        assertEquals(message, unauthenticated.errorMessage)
        assertFalse(session.isAccessAllowed())
    }

    @Test
    fun headerInterceptorSignsPanelCallsOnly() {
        PanelGraph.saveSessionToken(app, "tok-1")
        val seen = mutableListOf<Request>()
        val client = graph.client.newBuilder().addInterceptor(Interceptor { chain ->
            seen += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }).build()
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
        @JvmStatic
        @BeforeClass
        fun standIn() = PanelGraph.awaitStandIn()
    }
}
