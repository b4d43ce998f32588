/*
 * The plans checkout over PlanCheckoutUiState. The catalog's scenario picks what it shows: with a
 * Mercado Pago catalog the plans, the payment method, the code to renew and the button that
 * generates the charge; once an order exists, its PIX code, the payment page, the payment check,
 * the access check, the way back to the plans and the entry with a code. A catalog that needs a
 * partner asks for the franchise or reseller code; a WhatsApp-only one sends the client to the
 * reseller's chat. Labels and button bodies are the ones in this package's ComposableSingletons.kt.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PlanPaymentMethod
import com.example.data.panel.PlansRoutingScenario
import com.example.ui.theme.CoolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MintPulse
import com.example.ui.theme.SapphireCanvas
import com.example.ui.theme.SkyGlow

/**
 * Renders the checkout as a full-height modal bottom sheet whose content comes from
 * PlanCheckoutUiState and whose actions all leave through callbacks. The header, catalog message,
 * partner-bind success line and error line show in every scenario, then catalog.getScenario()
 * picks the body below them. In the MERCADO_PAGO_PIX scenario, state.activeOrder decides between
 * PlanSelection, with no order, and OrderPayment, with one, so generating a charge or going back
 * to the plans switches the body only once the state changes. CodeEntry, shared by the WhatsApp
 * and order bodies, is the only part that keeps its own field text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanCheckoutSheet(
    state: PlanCheckoutUiState,
    onDismiss: () -> Unit,
    onRefreshPlans: () -> Unit,
    onSelectPlan: (String) -> Unit,
    onSelectPaymentMethod: (PlanPaymentMethod) -> Unit,
    onActivationCodeChange: (String) -> Unit,
    onPartnerCodeChange: (String) -> Unit,
    onBindPartner: () -> Unit,
    onGenerateCheckout: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onCopyPixCode: (String) -> Unit,
    onCheckPayment: () -> Unit,
    onVerifyAccess: () -> Unit,
    onBackToPlans: () -> Unit,
    onEnterWithCode: (String) -> Unit
) {
    val catalog = state.plansCatalog
    // skipPartiallyExpanded opens the sheet straight at full height; swiping it away or tapping
    // outside calls onDismiss, the same callback as the close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SapphireCanvas,
        contentColor = IceWhite,
        modifier = Modifier.testTag("plan_checkout_sheet")
    ) {
        // The private helpers emit their elements straight into this Column, so the 10 dp spacing
        // also applies between their rows, and verticalScroll lets a long plan list or order view
        // scroll inside the sheet.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) pushes the close button to the end; the subtitle shows franchiseName,
                // falls back to resellerName, and is left out when both are null.
                Column(Modifier.weight(1f)) {
                    Text("Planos Up Music", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    (catalog.franchiseName ?: catalog.resellerName)?.let { Text(it, color = CoolMist, style = MaterialTheme.typography.bodySmall) }
                }
                IconButton(onClick = onDismiss, content = closeIcon)
            }
            // A blank catalog message is skipped; the success and error lines show whenever their
            // state is non-null, above any scenario body.
            catalog.message?.takeIf { it.isNotBlank() }?.let { Text(it, color = CoolMist, style = MaterialTheme.typography.bodySmall) }
            state.partnerBindSuccessMessage?.let { Text(it, color = MintPulse, style = MaterialTheme.typography.bodySmall) }
            state.errorMessage?.let { Text(it, color = CoralAlert, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("checkout_error")) }

            when (catalog.getScenario()) {
                PlansRoutingScenario.REQUIRES_PARTNER -> {
                    Text("Para ver os planos, vincule o código da sua franquia ou revendedor.", color = IceWhite)
                    // The field is controlled: it shows state.partnerCodeInput, so typed text
                    // appears only after onPartnerCodeChange updates the state.
                    OutlinedTextField(
                        value = state.partnerCodeInput,
                        onValueChange = onPartnerCodeChange,
                        label = franchiseCodeLabel,
                        placeholder = resellerCodeHint,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("checkout_partner_input")
                    )
                    // Disabled while isBindingPartner is set, with a spinner in place of the
                    // label.
                    Button(onClick = onBindPartner, enabled = !state.isBindingPartner, modifier = Modifier.fillMaxWidth().testTag("checkout_bind_partner")) {
                        if (state.isBindingPartner) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Vincular código")
                    }
                }
                PlansRoutingScenario.WHATSAPP_ONLY -> {
                    Text("A renovação é feita pelo WhatsApp do seu revendedor.", color = IceWhite)
                    // The chat button is drawn only when buildWhatsAppRenewUrl returns a URL for
                    // the normalized code; the access check and the code entry are drawn either
                    // way.
                    catalog.buildWhatsAppRenewUrl(state.normalizedCodeToRenew)?.let { url ->
                        Button(onClick = { onOpenUrl(url) }, modifier = Modifier.fillMaxWidth().testTag("checkout_whatsapp")) {
                            Text("Falar com o revendedor no WhatsApp", fontWeight = FontWeight.Bold)
                        }
                    }
                    OutlinedButton(onClick = onVerifyAccess, modifier = Modifier.fillMaxWidth(), content = alreadyRenewedButton)
                    CodeEntry(yourCodeLabel, codeExample, state.normalizedCodeToRenew, onEnterWithCode)
                }
                PlansRoutingScenario.MERCADO_PAGO_PIX -> {
                    // With no active order, the client is still choosing; once an order exists,
                    // the payment view replaces the selection until the state no longer holds it.
                    val order = state.activeOrder
                    if (order == null) {
                        PlanSelection(state, onRefreshPlans, onSelectPlan, onSelectPaymentMethod, onActivationCodeChange, onGenerateCheckout)
                    } else {
                        OrderPayment(state, order, onOpenUrl, onCopyPixCode, onCheckPayment, onVerifyAccess, onBackToPlans, onEnterWithCode)
                    }
                }
            }
        }
    }
}

/** The plans, the payment method, the code to renew and the button that generates the charge. */
@Composable
private fun PlanSelection(
    state: PlanCheckoutUiState,
    onRefreshPlans: () -> Unit,
    onSelectPlan: (String) -> Unit,
    onSelectPaymentMethod: (PlanPaymentMethod) -> Unit,
    onActivationCodeChange: (String) -> Unit,
    onGenerateCheckout: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Escolha seu plano", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The spinner shows beside the heading while plans load, and the refresh button stays
        // tappable meanwhile.
        if (state.isLoadingPlans) CircularProgressIndicator(Modifier.size(16.dp), color = LuminousCyan, strokeWidth = 2.dp)
        TextButton(onClick = onRefreshPlans, modifier = Modifier.testTag("checkout_refresh_plans"), content = refreshPlansButton)
    }
    // selectedPlan is read without a null check and drives both the card highlight, matched by id,
    // and the price on the generate button.
    val selected = state.selectedPlan
    state.effectivePlans.forEach { plan -> PlanCard(plan, plan.id == selected.id) { onSelectPlan(plan.id) } }

    Text("Forma de pagamento", fontWeight = FontWeight.SemiBold)
    // One row per PlanPaymentMethod entry in declaration order; tapping the row or its radio
    // button reports that method, and the radio shows as selected only when
    // state.selectedPaymentMethod matches.
    PlanPaymentMethod.entries.forEach { method ->
        Row(
            Modifier.fillMaxWidth().clickable { onSelectPaymentMethod(method) }.testTag("checkout_method_${method.name}"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = method == state.selectedPaymentMethod, onClick = { onSelectPaymentMethod(method) })
            Column {
                Text(method.label, color = IceWhite)
                Text(method.subtitle, color = CoolMist, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The clear action appears only while the renew code is non-empty, and it clears the code by
    // sending an empty string through onActivationCodeChange.
    OutlinedTextField(
        value = state.activationCodeToRenew,
        onValueChange = onActivationCodeChange,
        label = renewCodeLabel,
        supportingText = renewCodeHint,
        singleLine = true,
        trailingIcon = {
            if (state.activationCodeToRenew.isNotEmpty()) TextButton(onClick = { onActivationCodeChange("") }, content = newCodeButton)
        },
        modifier = Modifier.fillMaxWidth().testTag("checkout_renew_code")
    )
    // Disabled while a charge is being generated or the plans are loading; during generation a
    // spinner replaces the price label.
    Button(
        onClick = onGenerateCheckout,
        enabled = !state.isGeneratingCheckout && !state.isLoadingPlans,
        modifier = Modifier.fillMaxWidth().testTag("checkout_generate")
    ) {
        if (state.isGeneratingCheckout) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text("Gerar cobrança • ${selected.priceFormatted}", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun PlanCard(plan: PanelPlanItem, isSelected: Boolean, onClick: () -> Unit) {
    // Selection shows in the border: 2 dp LuminousCyan when selected, 1 dp CoolMist at 20% alpha
    // otherwise. Because clickable comes before padding, the whole card, padding included, takes
    // the tap.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DeepNavySurface, RoundedCornerShape(14.dp))
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) LuminousCyan else CoolMist.copy(alpha = 0.2f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp)
            .testTag("checkout_plan_${plan.id}")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            plan.badge?.let { Text(it, color = MintPulse, style = MaterialTheme.typography.labelSmall) }
        }
        Text("${plan.displayPeriod} • ${plan.devicesLabel}", color = CoolMist, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.priceFormatted, color = LuminousCyan, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            // The original price is drawn struck through, 8 dp after the current price, only when
            // it is non-null.
            plan.originalPriceFormatted?.let {
                Spacer(Modifier.width(8.dp))
                Text(it, color = CoolMist, textDecoration = TextDecoration.LineThrough, style = MaterialTheme.typography.bodySmall)
            }
        }
        // A blank description is skipped; each feature becomes its own bulleted line.
        if (plan.description.isNotBlank()) Text(plan.description, color = CoolMist, style = MaterialTheme.typography.bodySmall)
        plan.features.forEach { Text("• $it", color = IceWhite, style = MaterialTheme.typography.bodySmall) }
    }
}

/** The charge once generated: how to pay it, the checks and the entry with the code. */
@Composable
private fun OrderPayment(
    state: PlanCheckoutUiState,
    order: PanelPaymentOrder,
    onOpenUrl: (String) -> Unit,
    onCopyPixCode: (String) -> Unit,
    onCheckPayment: () -> Unit,
    onVerifyAccess: () -> Unit,
    onBackToPlans: () -> Unit,
    onEnterWithCode: (String) -> Unit
) {
    // listOfNotNull drops a missing plan name or amount, so with only the amount present it shows
    // alone with no separator, and with both missing the line is empty.
    Text(listOfNotNull(order.planName, order.amountFormatted).joinToString(" • "), fontWeight = FontWeight.Bold)
    // Approval takes precedence over the order message; otherwise the message is shown, with a
    // waiting text when it is null.
    Text(
        if (order.isApproved) "Pagamento aprovado" else order.message ?: "Aguardando pagamento",
        color = if (order.isApproved) MintPulse else SkyGlow,
        modifier = Modifier.testTag("checkout_order_status")
    )
    // Decoding is remembered per base64 string, so it reruns only when the order's QR data
    // changes. substringAfter(",") drops a data URI prefix and returns the whole string when there
    // is no comma; bad base64 is caught by runCatching, and BitmapFactory returns null for bytes
    // it cannot decode, so in both cases no image is drawn.
    val qr = remember(order.pixQrCodeBase64) {
        order.pixQrCodeBase64?.takeIf { it.isNotBlank() }?.let { data ->
            runCatching { Base64.decode(data.substringAfter(","), Base64.DEFAULT) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
        }
    }
    qr?.let { Image(it, contentDescription = null, modifier = Modifier.size(200.dp)) }
    // The copy block appears only for a non-blank PIX code; the shown text is cut to three lines,
    // but the copy button passes the full string.
    order.pixQrCode?.takeIf { it.isNotBlank() }?.let { pix ->
        Text("PIX Copia e Cola", color = CoolMist, style = MaterialTheme.typography.labelMedium)
        Text(pix, color = IceWhite, style = MaterialTheme.typography.bodySmall, maxLines = 3)
        OutlinedButton(onClick = { onCopyPixCode(pix) }, modifier = Modifier.fillMaxWidth().testTag("checkout_copy_pix")) { Text("Copiar código PIX") }
    }
    (order.checkoutUrl ?: order.payPageUrl)?.takeIf { it.isNotBlank() }?.let { url ->
        Button(onClick = { onOpenUrl(url) }, modifier = Modifier.fillMaxWidth().testTag("checkout_open_payment"), content = openPaymentButton)
    }
    // The note shows only while isPollingOrder is set; the manual check below is disabled and
    // shows a spinner while isCheckingOrderNow is set.
    if (state.isPollingOrder) Text("Verificando o pagamento automaticamente…", color = CoolMist, style = MaterialTheme.typography.bodySmall)
    OutlinedButton(
        onClick = onCheckPayment,
        enabled = !state.isCheckingOrderNow,
        modifier = Modifier.fillMaxWidth().testTag("checkout_check_payment")
    ) {
        if (state.isCheckingOrderNow) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Já paguei • Verificar pagamento")
    }
    OutlinedButton(onClick = onVerifyAccess, modifier = Modifier.fillMaxWidth().testTag("checkout_verify_access"), content = alreadyRenewedButton)
    // The code field is prefilled with the order's activation code, falling back to the normalized
    // renew code when the order has none.
    CodeEntry(yourCodeLabelTwo, codeExampleTwo, order.activationCode ?: state.normalizedCodeToRenew, onEnterWithCode)
    TextButton(onClick = onBackToPlans, modifier = Modifier.testTag("checkout_back_to_plans"), content = chooseAnotherPlanButton)
}

/** A code field and "Entrar e Ouvir Agora", which enters the app with that code. */
@Composable
private fun CodeEntry(
    label: @Composable () -> Unit,
    placeholder: @Composable () -> Unit,
    initialCode: String,
    onEnterWithCode: (String) -> Unit
) {
    // Keying rememberSaveable on initialCode keeps typed text across recompositions and
    // configuration changes, but a new initialCode, such as an order gaining its activation code,
    // resets the field to that value.
    var code by rememberSaveable(initialCode) { mutableStateOf(initialCode) }
    // Only digits are kept, at most 8: pasting "12-34 5678 9" gives "12345678".
    OutlinedTextField(
        value = code,
        onValueChange = { code = it.filter(Char::isDigit).take(8) },
        label = label,
        placeholder = placeholder,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("checkout_enter_code")
    )
    // Enabled only at exactly 8 digits, so a shorter code never reaches onEnterWithCode.
    Button(
        onClick = { onEnterWithCode(code) },
        enabled = code.length == 8,
        modifier = Modifier.fillMaxWidth().testTag("checkout_enter"),
        content = enterListenNowButton
    )
}
