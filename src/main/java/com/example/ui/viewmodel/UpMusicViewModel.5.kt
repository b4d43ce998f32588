/*
 * Runs the plan checkout for the panel client: it handles an entered activation code, polls a
 * payment order's status while that order's checkout is shown, and reacts once payment is
 * approved. The checkout, panel-sync and status-message state live in private flows that these
 * methods read and update. Each polling round re-reads the checkout state, so hiding the sheet,
 * switching orders or approval ends the loop. Poll replies are merged into the last known order.
 * Approval stops polling, picks an 8-digit code, hands it to the session manager and, if the panel
 * is ready, refreshes content and sends a heartbeat.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PanelSyncUiState
import com.example.data.repository.MusicRepository
import com.example.ui.components.PlanCheckoutUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpMusicViewModel(
    internal val repository: MusicRepository,
    private val panelClientSessionManager: PanelClientSessionManager,
) : ViewModel() {
    /**
     * At most one polling loop runs at a time, because startOrderPolling cancels the previous job
     * before storing a new one here.
     */
    private var orderPollingJob: Job? = null
    private val _statusMessage = MutableStateFlow<String?>(null)
    private val _panelState = MutableStateFlow(PanelSyncUiState())
    private val _planCheckoutState = MutableStateFlow(PlanCheckoutUiState())

    /**
     * Started eagerly so that reading value in completeCheckoutWithCode gives the current auth
     * state even when no UI is collecting.
     */
    private val clientAuthState: StateFlow<ClientAuthState> =
        panelClientSessionManager.authState.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = panelClientSessionManager.authState.value,
        )

    /**
     * Normaliza o código para até 8 dígitos e fecha o checkout.
     * Se o cliente já está ativo, apenas atualiza o status; senão ativa com o código de 8 dígitos.
     */
    fun completeCheckoutWithCode(code: String) {
        // For example, "1234-5678 9" becomes "12345678", while "12-34" becomes "1234".
        val normalized = code.filter { it.isDigit() }.take(8)
        closePlansCheckoutSheet()

        // An active client's typed code is ignored and only the status refresh runs.
        when (clientAuthState.value) {
            is ClientAuthState.Active -> {
                refreshClientStatus(force = true, showToast = true)
                return
            }
            else -> {
                // Fewer than 8 digits does nothing beyond the sheet call above.
                if (normalized.length == 8) {
                    activateClientWithCode(normalized)
                }
            }
        }
    }

    // Consulta o status do pedido a cada 4 s enquanto o checkout dele estiver visível, até 90 tentativas.
    private fun startOrderPolling(orderId: String) {
        orderPollingJob?.cancel()
        orderPollingJob = viewModelScope.launch {
            _planCheckoutState.update { it.copy(isPollingStatus = true) }
            var attempts = 0
            val maxAttempts = 90
            val delayMs = 4000L
            // The first status check waits one interval, so it never runs at the moment the loop
            // is launched.
            delay(delayMs)
            while (true) {
                val checkoutState = _planCheckoutState.value
                val currentOrder = checkoutState.activeOrder
                // Polling ends quietly when the sheet is hidden, the order is gone or replaced by
                // another, or it is already approved.
                if (!checkoutState.isVisible || currentOrder == null || currentOrder.orderId != orderId || currentOrder.isApproved) {
                    _planCheckoutState.update { it.copy(isPollingStatus = false) }
                    return@launch
                }
                // Every fetch counts as an attempt, whether it succeeds or fails.
                attempts++

                val token = panelClientSessionManager.currentBearerToken()
                val result = repository.fetchPaymentOrderStatus(orderId, token)
                // A failed fetch changes no state and the loop simply tries again after the delay.
                if (result.isSuccess) {
                    // Mescla com o pedido atual para não perder campos ausentes na resposta
                    val updatedOrder = mergePaymentOrders(currentOrder, result.getOrThrow())
                    _planCheckoutState.update { it.copy(activeOrder = updatedOrder) }
                    if (updatedOrder.isApproved) {
                        handleApprovedCheckoutOrder(updatedOrder)
                        return@launch
                    }
                    if (updatedOrder.isTerminalFailure) {
                        _planCheckoutState.update {
                            it.copy(
                                isPollingStatus = false,
                                errorMessage = updatedOrder.message ?: "O pagamento expirou ou foi cancelado.",
                            )
                        }
                        return@launch
                    }
                }

                // With 90 attempts and 4 s between them, polling lasts about 6 minutes plus
                // request time.
                if (attempts >= maxAttempts) {
                    _planCheckoutState.update { it.copy(isPollingStatus = false) }
                    return@launch
                }

                delay(delayMs)
            }
        }
    }

    /**
     * This is reached from inside the polling coroutine, so cancelling orderPollingJob cancels the
     * caller. The work below goes in a separate viewModelScope launch so that this cancellation
     * does not stop it.
     */
    private fun handleApprovedCheckoutOrder(order: PanelPaymentOrder) {
        orderPollingJob?.cancel()
        orderPollingJob = null
        // The code from the checkout state is used only when it has exactly 8 characters;
        // otherwise the session's current activation code is taken.
        val codeToRenew = _planCheckoutState.value.normalizedCodeToRenew
            .takeIf { it.length == 8 }
            ?: panelClientSessionManager.currentActivationCode()
        // The order of preference is the profile's code, then the order's code, each reduced to
        // digits and required to have length 8, and then codeToRenew.
        val finalCode = order.clientProfile?.activationCode
            ?.filter(Char::isDigit)
            ?.takeIf { it.length == 8 }
            ?: order.activationCode?.filter(Char::isDigit)?.takeIf { it.length == 8 }
            ?: codeToRenew

        closePlansCheckoutSheet()

        viewModelScope.launch {
            val panelReady = panelClientSessionManager.applyApprovedPaymentClient(order.clientProfile, finalCode)
            val planName = order.clientProfile?.planName
                ?.takeIf { it.isNotBlank() }
                ?: order.targetPlan?.takeIf { it.isNotBlank() }
                ?: order.planName.takeIf { it.isNotBlank() }
                ?: "Premium"
            // A code "12345678" is shown as "1234-5678".
            _statusMessage.value = if (finalCode != null) {
                "Pagamento aprovado! Plano $planName ativado no código ${finalCode.substring(0, 4)}-${finalCode.substring(4, 8)}."
            } else {
                "Pagamento aprovado! Seu plano $planName já está ativo."
            }
            // The approval message is set even when the panel is not ready. Only the content
            // refresh and heartbeat are skipped.
            if (!panelReady) return@launch
            // A full catalog sync runs if none has finished yet; otherwise only the feed and radio
            // lists are refreshed.
            if (!_panelState.value.hasSyncedOnce) {
                syncPanelCatalog(showToastOnSuccess = false, forceRefresh = false)
            } else {
                repository.refreshHomeFeed()
                repository.refreshRadios()
                repository.refreshLiveRadios()
            }
            panelClientSessionManager.sendHeartbeat(false)
        }
    }

    /**
     * Fields from the incoming order win, but null values, blank strings and a days value of zero
     * or less fall back to the previous order.
     */
    private fun mergePaymentOrders(
        previous: PanelPaymentOrder,
        incoming: PanelPaymentOrder,
    ): PanelPaymentOrder = incoming.copy(
        orderId = incoming.orderId.ifBlank { previous.orderId },
        orderCode = incoming.orderCode ?: previous.orderCode,
        planId = incoming.planId.ifBlank { previous.planId },
        planName = incoming.planName.ifBlank { previous.planName },
        targetPlan = incoming.targetPlan ?: previous.targetPlan,
        days = if (incoming.days > 0) incoming.days else previous.days,
        mpStatus = incoming.mpStatus ?: previous.mpStatus,
        amountFormatted = incoming.amountFormatted?.takeIf { it.isNotBlank() } ?: previous.amountFormatted,
        pixQrCode = incoming.pixQrCode ?: previous.pixQrCode,
        pixQrCodeBase64 = incoming.pixQrCodeBase64 ?: previous.pixQrCodeBase64,
        checkoutUrl = incoming.checkoutUrl ?: previous.checkoutUrl,
        payPageUrl = incoming.payPageUrl ?: previous.payPageUrl,
        statusUrl = incoming.statusUrl ?: previous.statusUrl,
        activationCode = incoming.activationCode ?: previous.activationCode,
        expiresAt = incoming.expiresAt ?: previous.expiresAt,
        activated = if (incoming.activated == true || previous.activated == true) {
            // Once either order reports activated, the merged order stays activated.
            true
        } else {
            // If neither is true, an incoming false overrides the previous value, and an incoming
            // null keeps it.
            incoming.activated ?: previous.activated
        },
        activatedAt = incoming.activatedAt ?: previous.activatedAt,
        ownerType = incoming.ownerType ?: previous.ownerType,
        franchiseName = incoming.franchiseName ?: previous.franchiseName,
        clientProfile = incoming.clientProfile ?: previous.clientProfile,
    )

}
