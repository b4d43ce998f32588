/*
 * Holds fixed pieces of composable UI, each a property whose getter returns a lambda that draws a
 * label, hint, icon or button body in Portuguese. Values typed with a RowScope receiver can only
 * be invoked inside a row's content, such as the content slot of a Material 3 button, where icon,
 * spacer and text sit side by side. The others fit any composable slot that takes plain content,
 * such as a text field's label or placeholder.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.theme.CoolMist
import com.example.ui.theme.SkyGlow

/**
 * This icon stands alone, so it carries a content description for accessibility, unlike the icons
 * below that sit next to a text label.
 */
internal val closeIcon: @Composable () -> Unit
    get() = { Icon(androidx.compose.material.icons.Icons.Rounded.Close, "Fechar", tint = CoolMist) }

internal val renewCodeLabel: @Composable () -> Unit
    get() = { Text("Código de 8 dígitos para renovar (opcional)") }

internal val renewCodeHint: @Composable () -> Unit
    get() = { Text("Deixe vazio para gerar novo código") }

internal val newCodeButton: @Composable RowScope.() -> Unit
    get() = { Text("Novo código", color = SkyGlow, style = MaterialTheme.typography.labelSmall) }

/**
 * Icon arguments here are positional: the vector, no content description, a 15 dp size and SkyGlow
 * as the tint, which matches the text colour.
 */
internal val refreshPlansButton: @Composable RowScope.() -> Unit
    get() = { Icon(Icons.Rounded.Refresh, null, Modifier.size(15.dp), SkyGlow); Spacer(Modifier.width(4.dp)); Text("Atualizar planos", color = SkyGlow, style = MaterialTheme.typography.labelMedium) }

internal val yourCodeLabel: @Composable () -> Unit
    get() = { Text("Seu código de 8 dígitos") }

internal val codeExample: @Composable () -> Unit
    get() = { Text("Ex: 48291034") }

/**
 * Text is limited to one line and ends with an ellipsis when the row is too narrow, so the button
 * keeps a single-line height.
 */
internal val alreadyRenewedButton: @Composable RowScope.() -> Unit
    get() = { Icon(Icons.Rounded.Verified, null, Modifier.size(17.dp)); Spacer(Modifier.width(6.dp)); Text("Já Renovei • Verificar", fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1) }

/**
 * Draws the same text as yourCodeLabel.
 */
internal val yourCodeLabelTwo: @Composable () -> Unit
    get() = { Text("Seu código de 8 dígitos") }

internal val codeExampleTwo: @Composable () -> Unit
    get() = { Text("Ex: 48291034") }

internal val franchiseCodeLabel: @Composable () -> Unit
    get() = { Text("Código da Franquia / Revendedor") }

internal val resellerCodeHint: @Composable () -> Unit
    get() = { Text("Ex: VIPMUSIC ou digite OFICIAL") }

internal val openPaymentButton: @Composable RowScope.() -> Unit
    get() = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Abrir Pagamento no Mercado Pago", fontWeight = FontWeight.Bold) }

/**
 * CoolMist is passed as the icon tint and as the text colour.
 */
internal val chooseAnotherPlanButton: @Composable RowScope.() -> Unit
    get() = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, Modifier.size(16.dp), CoolMist); Spacer(Modifier.width(6.dp)); Text("Escolher outro plano ou forma de pagamento", color = CoolMist) }

/**
 * Text comes before the icon here, so the forward arrow trails the label instead of leading it.
 */
internal val enterListenNowButton: @Composable RowScope.() -> Unit
    get() = { Text("Entrar e Ouvir Agora", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)); Spacer(Modifier.width(8.dp)); Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(20.dp)) }
