/*
 * The client's way in and the account surfaces. ClientAccessScreen shows, while no client is
 * active, either the restricted state (blocked, suspended or expired, with renew, another code and
 * logout) or the two tabs: the 8-digit code entry with activation, and the free-trial
 * registration (name, e-mail, WhatsApp, partner code, the e-mail verification code with its resend
 * countdown). The renew dialog opens the plans or verifies a payment. RegistrationSuccessDialog
 * shows the new client's code; ClientAccountSheet shows the active client's code, plan and expiry
 * with copy, refresh, renew, update, gestures and logout. The screen keeps only its form fields;
 * the messages come from the auth state the session manager publishes, and every action leaves
 * through a callback. Labels, icons and button contents are the ComposableSingletons ones.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.panel.ClientAccessCode
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelSyncUiState
import com.example.data.panel.SubscriptionExpiryUiState
import com.example.ui.screens.ComposableSingletonsClientAccessScreen as Labels
import com.example.ui.theme.CoolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MidnightAbyss
import com.example.ui.theme.MintPulse
import com.example.ui.theme.SapphireCanvas
import com.example.ui.theme.SkyGlow
import kotlinx.coroutines.delay

/**
 * The body follows `authState`. `Restricted` gets `RestrictedCard`, `Unauthenticated` gets the
 * forms, and any other state shows only the branding and feature list. The renew dialog lives
 * here, so both branches share it.
 */
@Composable
fun ClientAccessScreen(
    authState: ClientAuthState,
    onActivate: (String) -> Unit,
    onSendEmailCode: (String, String) -> Unit,
    onChangeEmail: () -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
    onClearError: () -> Unit,
    onOpenPlans: (String?) -> Unit,
    onVerifyAccess: () -> Unit,
    onSwitchCode: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition because `openUri` is called from a click lambda, where composition
    // locals cannot be read.
    val uriHandler = LocalUriHandler.current
    // The dialog's visibility is saved across recreation. `renewCode` and `renewUrl` hold the
    // values the dialog's open button uses.
    var showRenewDialog by rememberSaveable { mutableStateOf(false) }
    var renewCode by remember { mutableStateOf<String?>(null) }
    var renewUrl by remember { mutableStateOf<String?>(null) }
    // The code and URL are stored before the flag is raised, so the dialog always acts on the
    // latest renew request.
    val askRenew: (String?, String?) -> Unit = { code, url ->
        renewCode = code
        renewUrl = url
        showRenewDialog = true
    }

    // The dark background fills the whole screen behind the scrolling column, even when the
    // content is shorter than the screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MidnightAbyss)
            .testTag("client_access_screen")
    ) {
        // The column scrolls, so the longer registration tab and the banners stay reachable on
        // short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo badge and the brand pill are fixed composables, reused again in the success
            // dialog and the account sheet.
            Labels.lambda_logoBadge()
            Spacer(Modifier.height(14.dp))
            Box(Modifier.border(1.dp, SkyGlow.copy(alpha = 0.5f), RoundedCornerShape(50))) {
                Labels.lambda_brandPill()
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = IceWhite,
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                text = stringResource(R.string.client_welcome_subtitle),
                color = CoolMist,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(22.dp))
            // Renewing from the restricted card uses the client's own code and renew URL; both are
            // null when the state carries no client. The forms pass the code typed in the field
            // together with the state's `renewUrl`.
            when (authState) {
                is ClientAuthState.Restricted -> RestrictedCard(
                    state = authState,
                    onRenew = { askRenew(authState.client?.activationCode, authState.client?.renewUrl) },
                    onSwitchCode = onSwitchCode,
                    onLogout = onLogout
                )
                is ClientAuthState.Unauthenticated -> AccessForms(
                    state = authState,
                    onActivate = onActivate,
                    onSendEmailCode = onSendEmailCode,
                    onChangeEmail = onChangeEmail,
                    onRegister = onRegister,
                    onClearError = onClearError,
                    onRenew = { code -> askRenew(code, authState.renewUrl) }
                )
                else -> Unit
            }
            Spacer(Modifier.height(24.dp))
            // Three fixed feature lines, each a mint check and a text, shown under whichever
            // branch was chosen.
            listOf(R.string.client_feature_hd, R.string.client_feature_offline, R.string.client_feature_radios).forEach { feature ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = MintPulse, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(feature), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(16.dp))
            // Dimmed to 70% so the footer reads below the feature lines.
            Text(stringResource(R.string.client_secure_footer), color = CoolMist.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
    }

    // Each button hides the dialog before acting, so the dialog never stays open over the plans
    // page or a running verification.
    if (showRenewDialog) {
        RenewAccessDialog(
            onDismiss = { showRenewDialog = false },
            onOpen = {
                showRenewDialog = false
                // A renew page the panel names for this client comes first; else the plans.
                val url = renewUrl
                if (!url.isNullOrBlank()) uriHandler.openUri(url) else onOpenPlans(renewCode)
            },
            onVerify = {
                showRenewDialog = false
                onVerifyAccess()
            }
        )
    }
}

/**
 * Holds the form fields and tab choice. The submitting flag, notice, error, prefill, cooldown and
 * pending e-mail all come from `state`; the callbacks carry the field values out unchanged.
 */
@Composable
private fun AccessForms(
    state: ClientAuthState.Unauthenticated,
    onActivate: (String) -> Unit,
    onSendEmailCode: (String, String) -> Unit,
    onChangeEmail: () -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
    onClearError: () -> Unit,
    onRenew: (String?) -> Unit,
) {
    // A pending e-mail verification belongs to the registration tab.
    var registerTab by rememberSaveable { mutableStateOf(false) }
    // Keyed by the pending address. When a verification starts, the effect moves to the register
    // tab; when it clears, nothing switches back. The user can still change tabs by hand.
    LaunchedEffect(state.pendingEmailVerificationFor) {
        if (state.pendingEmailVerificationFor != null) registerTab = true
    }
    // The prefill is the remember key. A new `prefillCode` resets the field to it and discards
    // what was typed; the same prefill keeps the user's edits across recreation.
    var code by rememberSaveable(state.prefillCode) { mutableStateOf(state.prefillCode) }
    // These fields are saved across recreation, so a rotation or process restore keeps what was
    // typed in the registration tab.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var partnerCode by rememberSaveable { mutableStateOf("") }
    var emailCode by rememberSaveable { mutableStateOf("") }
    // Which request the shared submitting flag belongs to.
    var sendingCode by remember { mutableStateOf(false) }
    // Every keystroke stores the new text and then clears a standing error, so an old message
    // disappears once the user edits. `onClearError` is called only when there is an error to
    // clear.
    val edit: (String, (String) -> Unit) -> Unit = { value, set ->
        set(value)
        if (state.errorMessage != null) onClearError()
    }

    // The expired banner sits above the tabs, so it shows on both the activation and the
    // registration tab.
    if (state.isPlanExpired) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(CoralAlert.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .border(1.dp, CoralAlert.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            Text(stringResource(R.string.client_expired_banner_title), color = IceWhite, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.client_expired_banner_desc), color = CoolMist, style = MaterialTheme.typography.bodySmall)
            // Joins whichever of the plan name and date exist. Both give "plan • date", one gives
            // just that one, and neither leaves the line out.
            listOfNotNull(state.expiredPlanName, state.expiredAtFormatted).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" • "), color = CoralAlert, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(10.dp))
            // A blank code field becomes null, so renewing does not pass an empty code along.
            Button(
                onClick = { onRenew(code.ifBlank { null }) },
                colors = ButtonDefaults.buttonColors(containerColor = CoralAlert, contentColor = MidnightAbyss),
                modifier = Modifier.fillMaxWidth(),
                content = Labels.lambda_expiredRenewContent
            )
        }
        Spacer(Modifier.height(16.dp))
    }

    // Tab 0 is activation and tab 1 is registration, both driven by `registerTab`.
    TabRow(
        selectedTabIndex = if (registerTab) 1 else 0,
        containerColor = DeepNavySurface,
        contentColor = LuminousCyan,
        modifier = Modifier.fillMaxWidth()
    ) {
        Tab(selected = !registerTab, onClick = { registerTab = false }, text = { Text(stringResource(R.string.client_tab_activate)) })
        Tab(selected = registerTab, onClick = { registerTab = true }, text = { Text(stringResource(R.string.client_tab_register)) })
    }
    Spacer(Modifier.height(16.dp))

    // The notice comes first, then the error, and both can show at once.
    state.noticeMessage?.let { MessageBox(it, MintPulse, "client_notice") }
    state.errorMessage?.let { MessageBox(it, CoralAlert, "client_error") }

    if (!registerTab) {
        // The numeric keyboard is only a hint. The text is kept as typed and reaches `onActivate`
        // unchanged.
        OutlinedTextField(
            value = code,
            onValueChange = { edit(it) { v -> code = v } },
            label = Labels.lambda_codeLabel,
            placeholder = Labels.lambda_codePlaceholder,
            leadingIcon = Labels.lambda_codeIcon,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("client_code_input")
        )
        Text(
            stringResource(R.string.client_code_helper),
            color = CoolMist,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
        Spacer(Modifier.height(16.dp))
        // While `isSubmitting` is true, the label switches to its in-progress text and the button
        // is disabled with a spinner, so a second activation cannot be sent from it.
        SubmitButton(
            label = stringResource(if (state.isSubmitting) R.string.client_activating else R.string.client_activate_button),
            busy = state.isSubmitting,
            onClick = { onActivate(code) },
            tag = "client_activate_button"
        )
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.client_mercadopago_login_hint),
            color = CoolMist,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        // Same renew path as the expired banner, with the typed code or null when blank.
        OutlinedButton(
            onClick = { onRenew(code.ifBlank { null }) },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = IceWhite),
            modifier = Modifier.fillMaxWidth().testTag("client_renew_button"),
            content = Labels.lambda_loginRenewContent
        )
    } else {
        // Non-null while a code sent to that address waits to be entered; it switches the
        // registration tab into verification mode.
        val pendingEmail = state.pendingEmailVerificationFor
        Text(
            stringResource(R.string.client_register_badge),
            color = MintPulse,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { edit(it) { v -> name = v } },
            label = Labels.lambda_nameLabel,
            leadingIcon = Labels.lambda_nameIcon,
            singleLine = true,
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("client_name_input")
        )
        // Read-only while a verification is pending, so the address the code went to cannot drift.
        // Changing it goes through `onChangeEmail`.
        OutlinedTextField(
            value = email,
            onValueChange = { edit(it) { v -> email = v } },
            label = Labels.lambda_emailLabel,
            placeholder = Labels.lambda_emailPlaceholder,
            leadingIcon = Labels.lambda_emailIcon,
            singleLine = true,
            readOnly = pendingEmail != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("client_email_input")
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { edit(it) { v -> phone = v } },
            label = Labels.lambda_phoneLabel,
            placeholder = Labels.lambda_phonePlaceholder,
            leadingIcon = Labels.lambda_phoneIcon,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("client_phone_input")
        )
        OutlinedTextField(
            value = partnerCode,
            onValueChange = { edit(it) { v -> partnerCode = v } },
            label = Labels.lambda_partnerCodeLabel,
            placeholder = Labels.lambda_partnerCodePlaceholder,
            leadingIcon = Labels.lambda_partnerCodeIcon,
            singleLine = true,
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("client_partner_input")
        )
        Spacer(Modifier.height(12.dp))
        if (pendingEmail != null) {
            Text(stringResource(R.string.client_email_verify_title), color = IceWhite, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
            Text(stringResource(R.string.client_email_verify_subtitle), color = CoolMist, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
        }
        // The e-mail code field shows even before any code is sent; only the buttons below it
        // change with `pendingEmail`.
        OutlinedTextField(
            value = emailCode,
            onValueChange = { edit(it) { v -> emailCode = v } },
            label = Labels.lambda_emailCodeLabel,
            placeholder = Labels.lambda_emailCodePlaceholder,
            leadingIcon = Labels.lambda_emailCodeIcon,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("client_email_code_input")
        )
        // `sendingCode` is set before the call, so while `isSubmitting` is true this button shows
        // its sending text and the register button stays idle. Disabled during any submission.
        if (pendingEmail == null) {
            OutlinedButton(
                onClick = {
                    sendingCode = true
                    onSendEmailCode(name, email)
                },
                enabled = !state.isSubmitting,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = IceWhite),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("client_send_code_button")
            ) {
                Text(stringResource(if (state.isSubmitting && sendingCode) R.string.client_register_sending_code else R.string.client_register_send_code_button))
            }
        } else {
            // The resend waits out the cooldown the panel gave with the last code.
            var resendRound by remember(pendingEmail) { mutableIntStateOf(0) }
            // The countdown starts from the panel's cooldown and resets when the address, the
            // cooldown or the resend round changes. Bumping the round restarts it even when the
            // panel returns the same cooldown value; a cooldown of 0 shows the resend button at
            // once.
            var resendIn by remember(pendingEmail, state.emailCodeCooldownSec, resendRound) { mutableIntStateOf(state.emailCodeCooldownSec) }
            // The loop restarts with the same keys, so a fresh countdown runs after each reset. It
            // steps down once a second: from 60 it reaches 0 after about 60 seconds. Leaving
            // composition cancels it.
            LaunchedEffect(pendingEmail, state.emailCodeCooldownSec, resendRound) {
                while (resendIn > 0) {
                    delay(1000)
                    resendIn--
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onChangeEmail, content = Labels.lambda_changeEmailText)
                // While seconds remain, a disabled button shows the countdown in place of resend.
                if (resendIn > 0) {
                    TextButton(onClick = {}, enabled = false) {
                        Text(stringResource(R.string.client_email_resend_countdown, resendIn), color = CoolMist)
                    }
                } else {
                    // A resend marks the send as the submitting request and bumps the round, which
                    // restarts the countdown, before asking for a new code with the current name
                    // and e-mail.
                    TextButton(
                        onClick = {
                            sendingCode = true
                            resendRound++
                            onSendEmailCode(name, email)
                        },
                        enabled = !state.isSubmitting,
                        content = Labels.lambda_resendCodeContent
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Clearing `sendingCode` first makes the shared submitting flag count as registering, so
        // only this button shows its busy text and spinner.
        SubmitButton(
            label = stringResource(if (state.isSubmitting && !sendingCode) R.string.client_registering else R.string.client_register_button),
            busy = state.isSubmitting && !sendingCode,
            onClick = {
                sendingCode = false
                onRegister(name, email, phone, partnerCode, emailCode)
            },
            tag = "client_register_button"
        )
    }
}

@Composable
private fun RestrictedCard(
    state: ClientAuthState.Restricted,
    onRenew: () -> Unit,
    onSwitchCode: () -> Unit,
    onLogout: () -> Unit,
) {
    // Only an expired subscription and a suspended account have their own titles; every other code
    // falls back to the blocked title.
    val title = when (state.code) {
        ClientAccessCode.SUBSCRIPTION_EXPIRED -> R.string.client_restricted_expired_title
        ClientAccessCode.ACCOUNT_SUSPENDED -> R.string.client_restricted_suspended_title
        else -> R.string.client_restricted_blocked_title
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(ElevatedCobaltSurface, RoundedCornerShape(18.dp))
            .border(1.dp, CoralAlert.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
            .padding(18.dp)
            .testTag("client_restricted"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(title), color = CoralAlert, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(6.dp))
        // The text comes from the restricted state as given, centred under the title.
        Text(state.message, color = IceWhite, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The client's name shows only when the state has a client and the name is not blank.
        state.client?.takeIf { it.name.isNotBlank() }?.let {
            Text(it.name, color = CoolMist, style = MaterialTheme.typography.bodySmall)
        }
        // While access is being rechecked, a small spinner and text appear below the message; the
        // buttons stay enabled.
        if (state.isChecking) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), color = LuminousCyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.client_checking_access), color = CoolMist, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(14.dp))
        // Renew appears only for an expired subscription; a suspended or blocked account gets just
        // switch code and log out.
        if (state.code == ClientAccessCode.SUBSCRIPTION_EXPIRED) {
            Button(
                onClick = onRenew,
                colors = ButtonDefaults.buttonColors(containerColor = CoralAlert, contentColor = MidnightAbyss),
                modifier = Modifier.fillMaxWidth(),
                content = Labels.lambda_expiredRenewContent
            )
            Spacer(Modifier.height(8.dp))
        }
        OutlinedButton(
            onClick = onSwitchCode,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = IceWhite),
            modifier = Modifier.fillMaxWidth(),
            content = Labels.lambda_switchCodeContent
        )
        TextButton(onClick = onLogout, content = Labels.lambda_logoutText)
    }
}

/**
 * All three buttons share the confirm slot, stacked full width; there is no separate dismiss slot.
 * Tapping outside the dialog calls `onDismiss`, like cancel.
 */
@Composable
private fun RenewAccessDialog(onDismiss: () -> Unit, onOpen: () -> Unit, onVerify: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = Labels.lambda_renewDialogIcon,
        title = Labels.lambda_renewDialogTitle,
        text = { Text(stringResource(R.string.client_renew_dialog_desc), textAlign = TextAlign.Center) },
        confirmButton = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpen, modifier = Modifier.fillMaxWidth(), content = Labels.lambda_renewDialogOpenContent)
                OutlinedButton(onClick = onVerify, modifier = Modifier.fillMaxWidth(), content = Labels.lambda_renewVerifyContent)
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = Labels.lambda_cancelText)
            }
        },
        containerColor = ElevatedCobaltSurface,
        titleContentColor = IceWhite,
        textContentColor = CoolMist
    )
}

/** After a registration: the client's new 8-digit code, to enter on other devices. */
@Composable
fun RegistrationSuccessDialog(activationCode: String, onDismiss: () -> Unit) {
    // Both the button and a tap outside the dialog call `onDismiss`. The code's letter spacing is
    // 15% of the font size: at 24sp the spacing is 3.6sp, which spreads the digits apart for
    // reading.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = Labels.lambda_logoBadge,
        title = Labels.lambda_registrationSuccessTitle,
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.client_reg_success_desc), textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(
                    activationCode,
                    color = LuminousCyan,
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = MaterialTheme.typography.headlineSmall.fontSize * 0.15f),
                    modifier = Modifier.testTag("client_reg_success_code")
                )
            }
        },
        confirmButton = { Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = Labels.lambda_startListeningText) },
        containerColor = ElevatedCobaltSurface,
        titleContentColor = IceWhite,
        textContentColor = CoolMist
    )
}

/**
 * The active client's account: code (copy), plan and expiry, a status refresh, renewal, an app
 * update when the panel has one, the gesture settings and logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientAccountSheet(
    authState: ClientAuthState.Active,
    expiryState: SubscriptionExpiryUiState,
    panelState: PanelSyncUiState,
    onDismiss: () -> Unit,
    onCopyCode: (String) -> Unit,
    onRefresh: () -> Unit,
    onRenew: (String) -> Unit,
    onOpenUpdate: (String) -> Unit,
    onOpenGestures: () -> Unit,
    onLogout: () -> Unit,
) {
    val client = authState.client
    // A blank client code falls back to the code in the expiry state. If both are blank, the code
    // line is empty and copying is disabled.
    val code = client.activationCode.ifBlank { expiryState.activationCode }
    // Dismissing the sheet by swipe or by tapping outside calls `onDismiss`; none of the actions
    // below closes it themselves.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = SapphireCanvas) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).testTag("client_account_sheet")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.client_account_title),
                    color = IceWhite,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.weight(1f)
                )
                Box(Modifier.border(1.dp, SkyGlow.copy(alpha = 0.5f), RoundedCornerShape(50))) {
                    Labels.lambda_hdLiveBadge()
                }
            }
            // The name and e-mail lines are left out when blank instead of showing empty rows.
            if (client.name.isNotBlank()) Text(client.name, color = IceWhite, style = MaterialTheme.typography.titleMedium)
            if (client.email.isNotBlank()) Text(client.email, color = CoolMist, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))
            Column(
                Modifier.fillMaxWidth().background(ElevatedCobaltSurface, RoundedCornerShape(16.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.client_account_code_label), color = CoolMist, style = MaterialTheme.typography.labelMedium)
                        Text(code, color = LuminousCyan, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    }
                    // Copies the resolved code, not necessarily the client's own field; disabled
                    // when that code is blank.
                    IconButton(onClick = { onCopyCode(code) }, enabled = code.isNotBlank(), modifier = Modifier.testTag("client_account_copy")) {
                        Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.client_account_copy_code), tint = SkyGlow)
                    }
                }
                // A blank plan name shows as "—" through `AccountLine`.
                AccountLine(R.string.client_account_plan_label, client.planName)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The formatted expiry comes first, then the raw `client.expiresAt`. When both
                    // are missing, the line shows "—".
                    AccountLine(R.string.client_account_expiry_label, expiryState.expiresAtFormatted ?: client.expiresAt.orEmpty(), Modifier.weight(1f))
                    // The renew-soon badge follows `isExpiringSoon` only; it does not look at the
                    // date shown beside it.
                    if (expiryState.isExpiringSoon) {
                        Box(Modifier.background(CoralAlert.copy(alpha = 0.15f), RoundedCornerShape(50))) {
                            Labels.lambda_renewSoonBadge()
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Disabled while a refresh runs, with a spinner before the label, so refreshes cannot
            // stack from this button.
            OutlinedButton(onClick = onRefresh, enabled = !authState.isRefreshing, modifier = Modifier.fillMaxWidth().testTag("client_account_refresh")) {
                if (authState.isRefreshing) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = LuminousCyan, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(stringResource(R.string.client_account_refresh))
            }
            Spacer(Modifier.height(8.dp))
            // Passes the resolved code, which may be blank.
            AccountAction(
                icon = Icons.Rounded.WorkspacePremium,
                title = stringResource(R.string.client_account_renew_title),
                subtitle = stringResource(R.string.client_account_renew_subtitle),
                onClick = { onRenew(code) }
            )
            // Copied to a local `val` so the null check below smart-casts it, letting the click
            // lambda pass a non-null `String`.
            val updateUrl = panelState.updateUrl
            // The update row needs both the flag and a non-blank URL; either one alone hides it.
            if (panelState.isUpdateAvailable && !updateUrl.isNullOrBlank()) {
                AccountAction(
                    icon = Icons.Rounded.SystemUpdate,
                    title = stringResource(R.string.client_account_update_title),
                    subtitle = panelState.currentVersion?.let { stringResource(R.string.client_account_update_subtitle, it) }
                        ?: stringResource(R.string.client_account_update_subtitle_generic),
                    onClick = { onOpenUpdate(updateUrl) }
                )
            }
            // Gesture settings open through the caller; the sheet itself stays open.
            TextButton(onClick = onOpenGestures, modifier = Modifier.fillMaxWidth(), content = Labels.lambda_gesturesContent)
            OutlinedButton(
                onClick = onLogout,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = CoralAlert),
                modifier = Modifier.fillMaxWidth(),
                content = Labels.lambda_accountLogoutContent
            )
        }
    }
}

/**
 * A blank value shows as "—", so a missing plan or expiry still takes its row.
 */
@Composable
private fun AccountLine(label: Int, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(stringResource(label), color = CoolMist, style = MaterialTheme.typography.labelMedium)
        Text(value.ifBlank { "—" }, color = IceWhite, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The outer vertical padding comes before the background, leaving 4dp of untinted gap between
 * stacked actions. The click sits inside the tinted shape, then 14dp of inner padding.
 */
@Composable
private fun AccountAction(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(DeepNavySurface, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = LuminousCyan)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = IceWhite, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = CoolMist, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The bottom padding comes before the tint, so 12dp of plain space separates the box from what
 * follows. The tint is the text colour at 10% alpha.
 */
@Composable
private fun MessageBox(text: String, color: androidx.compose.ui.graphics.Color, tag: String) {
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag(tag)
    )
}

/**
 * `busy` both disables the button and puts a spinner before the label; the fixed 52dp height keeps
 * the button the same size in either state.
 */
@Composable
private fun SubmitButton(label: String, busy: Boolean, onClick: () -> Unit, tag: String) {
    Button(
        onClick = onClick,
        enabled = !busy,
        colors = ButtonDefaults.buttonColors(containerColor = ElectricAzure, contentColor = IceWhite),
        modifier = Modifier.fillMaxWidth().height(52.dp).testTag(tag)
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = IceWhite, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(label, fontWeight = FontWeight.Bold)
    }
}

/**
 * Only the focused state sets a border colour; the unfocused border keeps the
 * `OutlinedTextFieldDefaults` colour.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = ElevatedCobaltSurface,
    unfocusedContainerColor = DeepNavySurface,
    focusedBorderColor = LuminousCyan,
    focusedTextColor = IceWhite,
    unfocusedTextColor = IceWhite,
    focusedLeadingIconColor = LuminousCyan,
    unfocusedLeadingIconColor = CoolMist,
)
