/*
 * Manages the client session and the plan checkout sheet for the UI by delegating to the session
 * manager, music repository, playback controller, expiry reminder manager and search history
 * store. All checkout state sits in one MutableStateFlow and is changed only through copy inside
 * update. Opening the sheet fills it at once from cached plans and then starts a network refresh.
 * Later edits to the activation code and successful partner bindings start further refreshes, and
 * each refresh cancels the fetch before it.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PlanPaymentMethod
import com.example.data.panel.SubscriptionExpiryReminderManager
import com.example.data.repository.MusicRepository
import com.example.data.search.SearchHistoryStore
import com.example.playback.PlaybackController
import com.example.ui.components.PlanCheckoutUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpMusicViewModel(
    private val repository: MusicRepository,
    private val playbackController: PlaybackController,
    private val panelClientSessionManager: PanelClientSessionManager,
    private val subscriptionExpiryReminderManager: SubscriptionExpiryReminderManager,
    private val searchHistoryStore: SearchHistoryStore
) : ViewModel() {

    private val _planCheckoutState = MutableStateFlow(PlanCheckoutUiState())
    private var plansFetchJob: Job? = null
    private var orderPollingJob: Job? = null

    /**
     * The four steps run one after another in a single coroutine, so the session logout comes only
     * after playback, the cloud library and search history are cleared. If an earlier step throws,
     * the later steps do not run.
     */
    fun logoutClient() {
        viewModelScope.launch {
            playbackController.clearSession()
            repository.clearCloudLibraryOnLogout()
            searchHistoryStore.clearAll()
            panelClientSessionManager.logout()
        }
    }

    fun switchToCodeEntry() {
        panelClientSessionManager.switchToCodeEntry()
    }

    fun dismissRegistrationCodeModal() {
        panelClientSessionManager.dismissRegistrationCodeModal()
    }

    fun clearClientAuthError() {
        panelClientSessionManager.clearAuthError()
    }

    fun dismissExpiryBannerForToday() {
        subscriptionExpiryReminderManager.dismissHomeBannerForToday()
    }

    fun refreshExpiryBannerVisibility() {
        subscriptionExpiryReminderManager.refreshDailyVisibility()
    }

    fun openPlansCheckoutSheet(prefillActivationCode: String? = null) {
        // Only a full 8-digit prefill is used; otherwise the session's activation code is taken.
        val cleanPrefill = prefillActivationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }
        val sessionCode = panelClientSessionManager.currentActivationCode()
        val codeForCatalog = cleanPrefill ?: sessionCode.orEmpty()
        orderPollingJob?.cancel()

        _planCheckoutState.update { state ->
            val catalog = repository.panelPlansCatalog.value
            // Plans come from the cached catalog first, then from the repository's plain plan
            // list, then from whatever the sheet showed last time, so the sheet has content before
            // the refresh returns.
            val plans = catalog.plans.ifEmpty { repository.panelPlans.value.ifEmpty { state.plans } }
            // The current selection is kept only while a plan with that id still exists in the
            // list.
            val selectedId = if (plans.any { it.id == state.selectedPlanId }) state.selectedPlanId else pickDefaultPlanId(plans)
            // Progress flags, messages and errors are reset so that nothing left over from an
            // earlier opening of the sheet is shown.
            state.copy(
                visible = true,
                catalog = catalog,
                plans = plans,
                selectedPlanId = selectedId,
                normalizedCodeToRenew = codeForCatalog,
                isBindingPartner = false,
                bindingSuccessMessage = null,
                isCreatingOrder = false,
                paymentStatusTag = null,
                isPollingOrder = false,
                isCheckingPayment = false,
                error = null
            )
        }

        // Replaces the cached plans with fresh ones for the chosen code.
        refreshCheckoutPlans()
    }

    fun closePlansCheckoutSheet() {
        orderPollingJob?.cancel()
        orderPollingJob = null
        _planCheckoutState.update { it.copy(visible = false, isBindingPartner = false, isCreatingOrder = false, isPollingOrder = false, isCheckingPayment = false) }
    }

    fun refreshCheckoutPlans() {
        // Cancelling the earlier job keeps a slower, older response from overwriting a newer one.
        plansFetchJob?.cancel()
        plansFetchJob = viewModelScope.launch {
            _planCheckoutState.update { it.copy(isLoading = true, error = null) }
            // A partly typed code, such as "1234", is never sent; the session's code is used in
            // its place.
            val code = _planCheckoutState.value.normalizedCodeToRenew.takeIf { it.length == 8 }
                ?: panelClientSessionManager.currentActivationCode()
            val token = panelClientSessionManager.currentBearerToken()
            val catalog = repository.refreshPlansCatalog(code, token)
            val plans = catalog.plans
            // The selection is checked again because the fetched list can differ from the cached
            // one.
            _planCheckoutState.update { state ->
                state.copy(
                    isLoading = false,
                    catalog = catalog,
                    plans = plans,
                    selectedPlanId = if (plans.any { it.id == state.selectedPlanId }) state.selectedPlanId else pickDefaultPlanId(plans)
                )
            }
        }
    }

    fun selectCheckoutPlan(planId: String) {
        _planCheckoutState.update { it.copy(selectedPlanId = planId, error = null) }
    }

    fun selectCheckoutPaymentMethod(method: PlanPaymentMethod) {
        _planCheckoutState.update { it.copy(selectedPaymentMethod = method, error = null) }
    }

    fun updateCheckoutActivationCode(code: String) {
        // For example, "12a34567890" becomes "12345678": letters are dropped and anything past
        // eight digits is cut off.
        val cleanCode = code.filter { it.isDigit() }.take(8)
        // This is computed before the update, so plans are refetched only when a full eight-digit
        // code differs from the one already stored.
        val changed = _planCheckoutState.value.normalizedCodeToRenew != cleanCode
        _planCheckoutState.update {
            it.copy(
                normalizedCodeToRenew = cleanCode,
                error = null
            )
        }
        if (cleanCode.length == 8 && changed) {
            refreshCheckoutPlans()
        }
    }

    fun updateCheckoutPartnerCodeInput(partnerCode: String) {
        _planCheckoutState.update { it.copy(partnerCodeInput = partnerCode, error = null) }
    }

    fun submitCheckoutBindPartner() {
        val state = _planCheckoutState.value
        // Returns while a bind is already marked as running.
        if (state.isBindingPartner) return
        val cleanInput = state.partnerCodeInput.trim()
        // Blank input sets an error in the state and makes no network call.
        if (cleanInput.isEmpty()) {
            _planCheckoutState.update { it.copy(error = "Digite o C\u00f3digo da Franquia/Revendedor (ou digite OFICIAL).") }
            return
        }
        // The code is fixed here, before launching, using the same eight-digit rule as the plans
        // refresh.
        val code = state.normalizedCodeToRenew.takeIf { it.length == 8 } ?: panelClientSessionManager.currentActivationCode()
        viewModelScope.launch {
            _planCheckoutState.update { it.copy(isBindingPartner = true, bindingSuccessMessage = null, error = null) }
            panelClientSessionManager.bindPartnerCode(cleanInput, code)
                .onSuccess { bindResult ->
                    _planCheckoutState.update {
                        it.copy(
                            isBindingPartner = false,
                            bindingSuccessMessage = bindResult.message.ifBlank { "Franquia vinculada com sucesso!" },
                            error = null
                        )
                    }
                    // Plans are fetched again after a successful bind, using whatever code is then
                    // stored in the state.
                    refreshCheckoutPlans()
                }
                .onFailure { error ->
                    _planCheckoutState.update { it.copy(isBindingPartner = false, error = error.message ?: "N\u00e3o foi poss\u00edvel vincular o c\u00f3digo da franquia.") }
                }
        }
    }

}
