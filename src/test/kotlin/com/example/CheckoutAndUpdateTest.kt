/*
 * Runs MainActivity through ActivityScenario and reads its UpMusicViewModel to check three flows
 * against the panel: the plans checkout, the renew request carried by intent extras, and the
 * optional update dialog. Each test launches the activity and polls the main looper until tagged
 * nodes or view-model state appear. It then asserts both on the Compose tree and on the view
 * model's flows. The panel is awaited once for the class, and the harness's playback service is
 * destroyed after each test.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientProfile
import com.example.data.panel.SubscriptionExpiryReminderManager
import com.example.playback.PlaybackHarness
import com.example.ui.viewmodel.UpMusicViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The plans checkout, the renew request and the panel's update dialog through MainActivity and its
 * view model, against the stand-in panel, whose billing leaves every order unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutAndUpdateTest {
    /**
     * Built when JUnit creates the test instance, which happens anew for each test, so no harness
     * is shared between tests; its app is the context for every intent here.
     */
    private val harness = PlaybackHarness()

    /**
     * The empty rule starts no activity itself, so launch() can choose the intent while the rule
     * still finds whatever Compose content the scenario shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * With no argument it opens MainActivity plainly. onActivity runs its block on the main thread
     * before returning, so the lateinit view model is set by the time it is returned.
     */
    private fun launch(intent: Intent = Intent(harness.app, MainActivity::class.java)): UpMusicViewModel {
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Waiting for idle first lets the activity finish creating and composing before its view
        // model is read.
        compose.waitForIdle()
        lateinit var viewModel: UpMusicViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[UpMusicViewModel::class.java] }
        return viewModel
    }

    /** Runs the main looper until the condition holds, while the panel's answers come in. */
    private fun until(condition: () -> Boolean) {
        // A 20-second wall-clock deadline; once it passes, the assertion fails the test with a
        // message instead of letting it hang.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline)
            // Sleeping lets background work such as the panel's replies progress, and waitForIdle
            // then runs pending main-looper work and recomposition so the next check sees new
            // state; a reply taking 300 ms costs about 15 rounds.
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /**
     * fetchSemanticsNodes on the collection returns an empty list when nothing matches, so the
     * poll can repeat without an assertion failing.
     */
    private fun await(tag: String) = until { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling first brings nodes that lie below the visible area of a scrolling container into
     * view before the click.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun theCheckoutListsThePlansAndCreatesAnOrderThatStaysUnpaid() {
        val viewModel = launch()
        // The renew dialog of the access screen leads to the plans.
        click("client_renew_button")
        // The dialog's button is found by its string resource, so the lookup follows whatever text
        // the app's resources give.
        compose.onNodeWithText(harness.app.getString(R.string.client_renew_dialog_open)).performClick()
        // The plans come from the panel, so the annual plan is awaited before the other two are
        // asserted to exist.
        await("checkout_plan_anual")
        listOf("mensal", "trimestral").forEach { compose.onNodeWithTag("checkout_plan_$it").assertExists() }
        click("checkout_plan_anual")
        click("checkout_method_MERCADO_PAGO_LINK")
        click("checkout_generate")
        await("checkout_check_payment")
        // A card order carries the payment page and no PIX code, so the page is opened.
        until { viewModel.planCheckoutState.value.activeOrder != null }
        // nextStartedActivity takes the next intent the app started; its data matching checkoutUrl
        // shows the payment page was opened by that URL.
        val page = shadowOf(harness.app).nextStartedActivity
        assertEquals(viewModel.planCheckoutState.value.activeOrder!!.checkoutUrl, page.dataString)
        click("checkout_check_payment")
        // Checking the payment asks the panel again; the order is read only after
        // isCheckingOrderNow falls back to false.
        until { !viewModel.planCheckoutState.value.isCheckingOrderNow }
        val order = viewModel.planCheckoutState.value.activeOrder!!
        // The card order records its method as "checkout" and stays "pending" after the check.
        assertEquals(listOf("anual", "checkout", "pending"), listOf(order.planId, order.paymentMethod, order.status))
        // An unpaid order neither counts as approved nor signs the client in.
        assertFalse(order.isApproved || viewModel.clientAuthState.value is ClientAuthState.Active)
        compose.onNodeWithTag("checkout_order_status").assert(hasText("Pagamento aguardando confirmação."))
    }

    @Test
    fun theRenewRequestOpensTheCheckoutWithItsCode() {
        launch(
            Intent(harness.app, MainActivity::class.java)
                .putExtra(SubscriptionExpiryReminderManager.EXTRA_OPEN_RENEW_PLANS, true)
                .putExtra(SubscriptionExpiryReminderManager.EXTRA_ACTIVATION_CODE, "4829-1034")
        )
        // The extras open the renew plans directly, so the code field is awaited without any
        // click.
        await("checkout_renew_code")
        // The hyphen is dropped, so "4829-1034" becomes "48291034".
        compose.onNodeWithTag("checkout_renew_code").assert(hasText("48291034"))
    }

    @Test
    fun theUpdateDialogShowsWhenThePanelReportsANewerVersionUntilPutOff() {
        val viewModel = launch()
        // Once the start's session check has refused, the client is put in the way a login would.
        await("client_renew_button")
        harness.authState.value = ClientAuthState.Active(PanelClientProfile())
        // The sync, with no toast, is what brings back the panel's version report that opens the
        // dialog.
        viewModel.syncPanelCatalog(showToastOnSuccess = false)
        await("panel_optional_update_dialog")
        // The dialog shows the current version, an arrow, then the offered one.
        compose.onNodeWithText("Versão 2.4.3 → 2.5.0").assertExists()
        compose.onNodeWithText("Agora não").performClick()
        compose.onNodeWithTag("panel_optional_update_dialog").assertDoesNotExist()
        // Putting the update off stores the offered version string as the dismissed key.
        assertEquals("2.5.0", viewModel.dismissedOptionalUpdateKey.value)
    }

    @After
    fun stopService() { harness.service.destroy() }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
