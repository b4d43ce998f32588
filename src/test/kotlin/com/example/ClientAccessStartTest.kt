/*
 * Opens MainActivity through createAndroidComposeRule as on a fresh install and checks the client
 * access screen. The checks cover its activation and registration fields, the local refusal of an
 * empty code, and the panel's refusals of activation, email-code and registration requests. Panel
 * answers arrive asynchronously, so awaitError polls for the error node before comparing its text.
 * A harness is built for each test and its service destroyed afterwards, while the panel is
 * awaited once for the class.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.playback.PlaybackHarness
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity as the app starts on a fresh install (UpMusicApp with its playback service bound,
 * PlaybackHarness), against the stand-in panel, which refuses every activation and registration.
 */
@RunWith(RobolectricTestRunner::class)
class ClientAccessStartTest {
    /**
     * Field initialisers run when the test instance is built, before the rule launches the
     * activity, so the harness exists when MainActivity starts.
     */
    private val harness = PlaybackHarness()

    /**
     * The rule launches MainActivity before each test body, so each test starts on the first
     * screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits for the request's answer, then reads the message shown. */
    private fun awaitError(text: String) {
        // The error node appears only once the panel has answered, with up to 20 seconds allowed.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("client_error").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("client_error").assertTextEquals(text)
    }

    @Test
    fun theAppOpensOnTheClientAccessScreen() {
        listOf("client_code_input", "client_activate_button", "client_renew_button").forEach {
            compose.onNodeWithTag(it).assertExists()
        }
        // The free-trial tab swaps the activation form for the registration form checked below.
        compose.onNodeWithText("Teste grátis").performClick()
        listOf("client_name_input", "client_email_input", "client_phone_input", "client_partner_input",
            "client_email_code_input", "client_send_code_button", "client_register_button").forEach {
            compose.onNodeWithTag(it).assertExists()
        }
    }

    @Test
    fun anEmptyCodeIsRefusedAtOnceAndAWellFormedOneByThePanel() {
        compose.onNodeWithTag("client_activate_button").performClick()
        // An empty code is refused before any request: the message is asserted straight after the
        // click, with no wait.
        compose.onNodeWithTag("client_error").assertTextEquals("Digite o código de ativação com exatamente 8 números.")
        // Eight digits pass the local check, so this attempt reaches the panel and waits for its
        // refusal.
        compose.onNodeWithTag("client_code_input").performTextInput("48291034")
        compose.onNodeWithTag("client_activate_button").performClick()
        awaitError("Código de ativação não reconhecido por este servidor.")
    }

    @Test
    fun theEmailCodeRequestAndTheRegistrationAreSentAndRefused() {
        // The email-code request and the registration both get this same refusal.
        val refusal = "Cadastro indisponível: período de teste já utilizado."
        compose.onNodeWithText("Teste grátis").performClick()
        compose.onNodeWithTag("client_name_input").performTextInput("Ana Souza")
        compose.onNodeWithTag("client_email_input").performTextInput("ana@example.com")
        compose.onNodeWithTag("client_send_code_button").performScrollTo().performClick()
        awaitError(refusal)
        // Typing clears the message; the registration brings it back from the panel.
        compose.onNodeWithTag("client_phone_input").performTextInput("(11) 91234-5678")
        compose.onNodeWithTag("client_error").assertDoesNotExist()
        // The same refusal then returns from the registration request, which shows it was sent.
        compose.onNodeWithTag("client_register_button").performScrollTo().performClick()
        awaitError(refusal)
    }

    /**
     * Each test binds the playback service through its harness, so it is destroyed here before the
     * next test builds another.
     */
    @After
    fun stopService() { harness.service.destroy() }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
