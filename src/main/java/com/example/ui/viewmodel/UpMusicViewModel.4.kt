/*
 * Runs the plan checkout and activation flow against the panel. All checkout progress lives in one
 * state flow that is changed only through copy-based updates. A checkout asks the repository for a
 * payment order and stores it. An approved order goes to handleApprovedCheckoutOrder; otherwise
 * startOrderPolling starts, and a manual check can merge in a freshly fetched status. Access is
 * verified either by a saved token's session status or by activating a code, and success closes
 * the sheet, posts a status message and resyncs the catalog. The polling job is cancelled when a
 * new checkout starts, on a terminal failure, and on returning to plan selection.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PlanPaymentMethod
import com.example.data.repository.MusicRepository
import com.example.ui.components.PlanCheckoutUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpMusicViewModel : ViewModel() {
    private val repository = MusicRepository()
    private val panelClientSessionManager = PanelClientSessionManager()

    /**
     * Stays null until an activation succeeds; only the success paths in verifyCheckoutAccessNow
     * set it.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)

    private val _planCheckoutState = MutableStateFlow(PlanCheckoutUiState())
    /**
     * Holds the current polling coroutine so it can be cancelled; only backToCheckoutPlanSelection
     * sets it back to null.
     */
    private var orderPollingJob: Job? = null

    /**
     * A saved token wins: its session status is checked and the code is never used, since the
     * early return skips activation. With neither a token nor a code, nothing runs and no message
     * appears.
     */
    fun verifyCheckoutAccessNow() {
        // Only a complete 8-character code from the checkout is used; otherwise fall back to the saved one.
        val codeToRenew = _planCheckoutState.value.normalizedCodeToRenew.takeIf { it.length == 8 }
            ?: panelClientSessionManager.currentActivationCode()

        if (panelClientSessionManager.hasSavedToken()) {
            viewModelScope.launch {
                val isActive = panelClientSessionManager.checkSessionStatus(true)
                if (isActive) {
                    closePlansCheckoutSheet()
                    _statusMessage.value = "Plano ativo e liberado com sucesso!"
                    syncPanelCatalog(false, false)
                } else {
                    _planCheckoutState.update {
                        it.copy(message = "Ainda aguardando a liberação do seu código pelo revendedor.")
                    }
                }
            }
            return
        }

        if (codeToRenew != null) {
            viewModelScope.launch {
                // The pair holds the outcome and an optional panel message, which becomes the
                // shown text on failure, with a generic fallback when it is null.
                val (isActivated, activationMessage) = panelClientSessionManager.activateWithCode(codeToRenew)
                if (!isActivated) {
                    _planCheckoutState.update {
                        it.copy(message = activationMessage ?: "Ainda aguardando a liberação do seu código.")
                    }
                } else {
                    closePlansCheckoutSheet()
                    _statusMessage.value = "Plano ativo e liberado com sucesso!"
                    syncPanelCatalog(false, false)
                    // The heartbeat is sent only after code activation, not on the saved-token
                    // path.
                    panelClientSessionManager.sendHeartbeat(false)
                }
            }
        }
    }

    /**
     * Cancels polling before clearing the order so the job stops. isGeneratingCheckout is left
     * untouched.
     */
    fun backToCheckoutPlanSelection() {
        orderPollingJob?.cancel()
        orderPollingJob = null
        _planCheckoutState.update {
            it.copy(
                activeOrder = null,
                isPollingOrder = false,
                isCheckingOrderNow = false,
                message = null
            )
        }
    }

    /**
     * The snapshot is taken before launching, so the plan and payment method sent are the ones
     * selected at call time.
     */
    fun startPlanCheckout(onOpenExternalUrl: ((String) -> Unit)? = null) {
        val snapshot = _planCheckoutState.value
        if (snapshot.isGeneratingCheckout) return

        val selectedPlan = snapshot.selectedPlan
        // Unlike verifyCheckoutAccessNow, there is no length check here: a blank code falls back
        // to the saved one, and to an empty string when none is saved.
        val codeToRenew = snapshot.normalizedCodeToRenew.ifBlank {
            panelClientSessionManager.currentActivationCode() ?: ""
        }
        val bearerToken = panelClientSessionManager.currentBearerToken()
        // Stops polling any earlier order, though the reference is kept until a new job replaces
        // it.
        orderPollingJob?.cancel()

        viewModelScope.launch {
            _planCheckoutState.update { it.copy(isGeneratingCheckout = true, message = null) }
            repository.createPlanCheckout(
                selectedPlan.id,
                snapshot.selectedPaymentMethod,
                codeToRenew,
                bearerToken
            ).onSuccess { order ->
                // Fill in plan details the panel may leave empty from the selected plan.
                val resolvedOrder = order.copy(
                    planId = order.planId.ifBlank { selectedPlan.id },
                    planName = order.planName.ifBlank { selectedPlan.name },
                    amountFormatted = order.amountFormatted?.takeIf { it.isNotBlank() }
                        ?: selectedPlan.priceFormatted
                )
                // The order is stored before approval handling or polling starts, so both see it
                // in state.
                _planCheckoutState.update {
                    it.copy(isGeneratingCheckout = false, activeOrder = resolvedOrder, message = null)
                }
                if (resolvedOrder.isApproved) {
                    handleApprovedCheckoutOrder(resolvedOrder)
                } else {
                    // An order with a blank id is never polled, and checkPaymentOrderNow also
                    // ignores it.
                    if (resolvedOrder.orderId.isNotBlank()) {
                        startOrderPolling(resolvedOrder.orderId)
                    }
                    // A payment link without any PIX data is opened externally.
                    val checkoutUrl = resolvedOrder.checkoutUrl
                    // For example, the link method with a non-blank URL and no PIX code or base64
                    // image opens the URL. If any PIX field is present, the in-app payment data is
                    // used instead.
                    if (snapshot.selectedPaymentMethod == PlanPaymentMethod.MERCADO_PAGO_LINK &&
                        !checkoutUrl.isNullOrBlank() &&
                        resolvedOrder.pixQrCode.isNullOrBlank() &&
                        resolvedOrder.pixQrCodeBase64.isNullOrBlank()
                    ) {
                        onOpenExternalUrl?.invoke(checkoutUrl)
                    }
                }
            }.onFailure { error ->
                _planCheckoutState.update {
                    it.copy(
                        isGeneratingCheckout = false,
                        message = error.message ?: "Não foi possível gerar a cobrança no momento."
                    )
                }
            }
        }
    }

    /**
     * Ignored when there is no order, its id is blank, or a check is already running.
     */
    fun checkPaymentOrderNow() {
        val currentOrder = _planCheckoutState.value.activeOrder
        if (currentOrder == null || currentOrder.orderId.isBlank() || _planCheckoutState.value.isCheckingOrderNow) {
            return
        }
        val bearerToken = panelClientSessionManager.currentBearerToken()

        viewModelScope.launch {
            _planCheckoutState.update { it.copy(isCheckingOrderNow = true, message = null) }
            repository.fetchPaymentOrderStatus(currentOrder.orderId, bearerToken)
                .onSuccess { fetchedOrder ->
                    val mergedOrder = mergePaymentOrders(currentOrder, fetchedOrder)
                    // The fetched status is merged into the known order rather than replacing it,
                    // keeping fields the status response may lack.
                    _planCheckoutState.update {
                        it.copy(activeOrder = mergedOrder, isCheckingOrderNow = false)
                    }
                    if (mergedOrder.isApproved) {
                        handleApprovedCheckoutOrder(mergedOrder)
                    } else if (mergedOrder.isTerminalFailure) {
                        // A failed or expired order stops polling but stays shown, together with
                        // its message.
                        orderPollingJob?.cancel()
                        _planCheckoutState.update {
                            it.copy(
                                isPollingOrder = false,
                                message = mergedOrder.message ?: "O pagamento não foi aprovado ou expirou."
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _planCheckoutState.update {
                        // A failed request leaves the order and any polling as they were and only
                        // shows a waiting message.
                        it.copy(
                            isCheckingOrderNow = false,
                            message = error.message ?: "Ainda aguardando confirmação do pagamento."
                        )
                    }
                }
        }
    }
}
