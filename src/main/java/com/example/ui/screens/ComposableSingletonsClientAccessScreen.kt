/*
 * Holds prebuilt composable lambdas for screen slots: field labels, dimmed placeholders,
 * decorative leading icons, small badges, dialog titles and the inner row content of action
 * controls. Each value is created once, when the object initialises, so every caller gets the same
 * lambda instance rather than a new one on each recomposition. None of them hold or share state.
 * They read only MaterialTheme, the theme colours and string resources, and they do so when the
 * lambda runs inside a composition. The RowScope.() -> Unit values can only be invoked where a
 * RowScope receiver exists, and their children are laid out horizontally.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.components.UpMusicLogoBadge
import com.example.ui.theme.CoolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.NeonCyanAccent
import com.example.ui.theme.SkyGlow

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsClientAccessScreen {
    /**
     * Small pill label whose text is a fixed literal rather than a string resource, so it reads
     * the same in every locale. The labelSmall style is copied so the theme's font family and line
     * height are kept while size, weight and spacing are overridden. The 8dp by 3dp padding sets
     * the pill's inset.
     */
    internal val lambda_hdLiveBadge:
        @Composable
        () -> Unit =
        @Composable {
            Text(
                text = "HD & AO VIVO",
                color = SkyGlow,
                style =
                    MaterialTheme.typography.labelSmall.copy(
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp,
                    ),
                modifier =
                    Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 3.dp,
                    ),
            )
        }

    /**
     * Larger sibling of the literal pill: 10sp text with 1.3sp letter spacing and 12dp by 4dp
     * padding, so it renders visibly wider and taller. Its text comes from a resource and follows
     * the device locale.
     */
    internal val lambda_brandPill:
        @Composable
        () -> Unit =
        @Composable {
            Text(
                text = stringResource(id = R.string.client_brand_pill),
                color = SkyGlow,
                style =
                    MaterialTheme.typography.labelSmall.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.3.sp,
                    ),
                modifier =
                    Modifier.padding(
                        horizontal = 12.dp,
                        vertical = 4.dp,
                    ),
            )
        }

    internal val lambda_codeLabel:
        @Composable
        () -> Unit =
        @Composable {
            // Plain label with no colour or style override, so it takes whatever text style and
            // colour the enclosing slot provides.
            Text(text = stringResource(id = R.string.client_code_label))
        }

    internal val lambda_codePlaceholder:
        @Composable
        () -> Unit =
        @Composable {
            // Placeholder hint drawn in CoolMist at 45% alpha, so it reads as dimmer than entered
            // text. The other placeholders in this object use the same value, so change them
            // together.
            Text(
                text = stringResource(id = R.string.client_code_placeholder),
                color = CoolMist.copy(alpha = 0.45f),
            )
        }

    internal val lambda_codeIcon:
        @Composable
        () -> Unit =
        @Composable {
            // The leading icon has a null contentDescription, so accessibility services skip it
            // and the field's label carries the meaning. The 19dp size matches the other field
            // icons here.
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
        }

    /**
     * Row content for a renew action. The fixed parts take 18 + 8 + 6 + 16 = 48dp, and the text
     * gets the remaining width. maxLines = 1 with Ellipsis truncates a long translation instead of
     * wrapping it and growing the row's height.
     */
    internal val lambda_loginRenewContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Rounded.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = NeonCyanAccent,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(id = R.string.client_login_renew_cta),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(6.dp))
            // The AutoMirrored arrow flips horizontally in right-to-left layouts, so it keeps
            // pointing in the reading direction.
            Icon(
                imageVector =
                    Icons.AutoMirrored.Rounded.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = SkyGlow,
            )
        }

    internal val lambda_nameLabel:
        @Composable
        () -> Unit =
        @Composable {
            // Uses the slot's default style, like the other field labels.
            Text(text = stringResource(id = R.string.client_name_label))
        }

    internal val lambda_nameIcon:
        @Composable
        () -> Unit =
        @Composable {
            // Decorative at 19dp, like the other leading icons.
            Icon(
                imageVector = Icons.Rounded.Person,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
        }

    internal val lambda_emailLabel:
        @Composable
        () -> Unit =
        @Composable {
            Text(text = stringResource(id = R.string.client_email_label))
        }

    internal val lambda_emailPlaceholder:
        @Composable
        () -> Unit =
        @Composable {
            // Uses the same 45% CoolMist dimming as the other placeholders.
            Text(
                text = stringResource(id = R.string.client_email_placeholder),
                color = CoolMist.copy(alpha = 0.45f),
            )
        }

    internal val lambda_emailIcon:
        @Composable
        () -> Unit =
        @Composable {
            // No tint is given, so the Icon uses the current content colour, which the surrounding
            // field supplies.
            Icon(
                imageVector = Icons.Rounded.Email,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
        }

    internal val lambda_phoneLabel:
        @Composable
        () -> Unit =
        @Composable {
            // Uses the slot's default style.
            Text(text = stringResource(id = R.string.client_phone_label))
        }

    internal val lambda_phonePlaceholder:
        @Composable
        () -> Unit =
        @Composable {
            // Uses the same dimmed hint colour as the other placeholders.
            Text(
                text = stringResource(id = R.string.client_phone_placeholder),
                color = CoolMist.copy(alpha = 0.45f),
            )
        }

    internal val lambda_phoneIcon:
        @Composable
        () -> Unit =
        @Composable {
            // Decorative and untinted, so it follows the field's icon colour.
            Icon(
                imageVector = Icons.Rounded.Phone,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
        }

    internal val lambda_partnerCodeLabel:
        @Composable
        () -> Unit =
        @Composable {
            // A fixed literal rather than a string resource, unlike the neighbouring labels, so it
            // does not change with locale.
            Text(text = "Código da Revenda / Franquia (opcional)")
        }

    internal val lambda_partnerCodePlaceholder:
        @Composable
        () -> Unit =
        @Composable {
            // A fixed literal placeholder, dimmed to 45% CoolMist like the resource-based hints.
            Text(
                text = "Ex: VIPMUSIC (opcional)",
                color = CoolMist.copy(alpha = 0.45f),
            )
        }

    internal val lambda_partnerCodeIcon:
        @Composable
        () -> Unit =
        @Composable {
            // Reuses the WorkspacePremium image at the field size of 19dp without a tint, so it
            // picks up the field's icon colour rather than an accent colour.
            Icon(
                imageVector = Icons.Rounded.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
        }

    internal val lambda_emailCodeLabel:
        @Composable
        () -> Unit =
        @Composable {
            // Uses the slot's default style.
            Text(text = stringResource(id = R.string.client_email_code_label))
        }

    internal val lambda_emailCodePlaceholder:
        @Composable
        () -> Unit =
        @Composable {
            // The stringResource lookup runs during composition, so a configuration change that
            // recomposes the screen reloads the text.
            Text(
                text =
                    stringResource(
                        id = R.string.client_email_code_placeholder,
                    ),
                color = CoolMist.copy(alpha = 0.45f),
            )
        }

    internal val lambda_emailCodeIcon:
        @Composable
        () -> Unit =
        @Composable {
            // Same Lock image and 19dp size as the other Lock field icon.
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
        }

    internal val lambda_changeEmailText:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // The explicit CoolMist colour overrides the content colour the enclosing control
            // would otherwise supply.
            Text(
                text = stringResource(id = R.string.client_email_change),
                color = CoolMist,
            )
        }

    /**
     * Icon and text both use SkyGlow, so the pair reads as one accent-coloured action. The 4dp
     * spacer is tighter than the 6–8dp gaps in the other rows.
     */
    internal val lambda_resendCodeContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Rounded.Refresh,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = SkyGlow,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = stringResource(id = R.string.client_email_resend),
                color = SkyGlow,
                fontWeight = FontWeight.SemiBold,
            )
        }

    internal val lambda_expiredRenewContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // With no tint, both icons follow the content colour of the enclosing control.
            Icon(
                imageVector = Icons.Rounded.Autorenew,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            // Bold weight, compared with SemiBold in the other renew row. The single line and
            // ellipsis keep the row one line high.
            Text(
                text =
                    stringResource(
                        id = R.string.client_expired_renew_cta,
                    ),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector =
                    Icons.AutoMirrored.Rounded.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }

    internal val lambda_switchCodeContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // No size modifier is given, so the Icon uses its default size, which is larger than
            // the 16–20dp icons elsewhere in this object.
            Icon(
                imageVector = Icons.Rounded.Key,
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text =
                    stringResource(
                        id = R.string.client_switch_code_button,
                    ),
            )
        }

    internal val lambda_logoutText:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // Same resource as the Logout row, but shown as text only in CoolMist, with no icon or
            // weight change.
            Text(
                text = stringResource(id = R.string.client_logout_button),
                color = CoolMist,
            )
        }

    internal val lambda_logoBadge:
        @Composable
        () -> Unit =
        @Composable {
            // The arguments are passed by position: an empty Modifier, 56.dp and false. Reordering
            // UpMusicLogoBadge's parameters would rebind them without a compile error if the types
            // still match.
            UpMusicLogoBadge(Modifier, 56.dp, false)
        }

    internal val lambda_registrationSuccessTitle:
        @Composable
        () -> Unit =
        @Composable {
            // The title is centred, and headlineSmall is copied so only the weight changes and the
            // rest of the theme style is kept.
            Text(
                text =
                    stringResource(
                        id = R.string.client_reg_success_title,
                    ),
                textAlign = TextAlign.Center,
                style =
                    MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Bold,
                    ),
            )
        }

    internal val lambda_startListeningText:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // Bold text only. The enclosing control supplies colour and padding.
            Text(
                text =
                    stringResource(
                        id = R.string.client_start_listening,
                    ),
                fontWeight = FontWeight.Bold,
            )
        }

    internal val lambda_renewSoonBadge:
        @Composable
        () -> Unit =
        @Composable {
            // The CoralAlert text colour marks this badge apart from the SkyGlow pills. Its 8dp by
            // 2dp padding is the tightest of the badge insets here.
            Text(
                text =
                    stringResource(
                        id = R.string.client_account_renew_soon_badge,
                    ),
                color = CoralAlert,
                style =
                    MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                modifier =
                    Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 2.dp,
                    ),
            )
        }

    internal val lambda_gesturesContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // At 20dp this is the largest row icon in this object. Its SkyGlow tint sets it apart
            // from the untinted text.
            Icon(
                imageVector = Icons.Rounded.Gesture,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = SkyGlow,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(id = R.string.gestures_title),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

    internal val lambda_accountLogoutContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // The AutoMirrored Logout image flips in right-to-left layouts. A 6dp gap separates it
            // from the ellipsised single-line label.
            Icon(
                imageVector =
                    Icons.AutoMirrored.Rounded.Logout,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(id = R.string.client_logout_button),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

    internal val lambda_renewDialogIcon:
        @Composable
        () -> Unit =
        @Composable {
            // At 34dp this is the largest icon in this object. It reuses the accent tint of the
            // first renew row.
            Icon(
                imageVector = Icons.Rounded.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = NeonCyanAccent,
            )
        }

    internal val lambda_renewDialogTitle:
        @Composable
        () -> Unit =
        @Composable {
            // Centred and bold, with the same style treatment as the other headline title.
            Text(
                text = stringResource(id = R.string.client_renew_dialog_title),
                textAlign = TextAlign.Center,
                style =
                    MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Bold,
                    ),
            )
        }

    internal val lambda_renewDialogOpenContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // The text comes first and the OpenInNew icon trails it. That icon is auto-mirrored
            // too, so its side follows the layout direction.
            Text(
                text =
                    stringResource(
                        id = R.string.client_renew_dialog_open,
                    ),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector =
                    Icons.AutoMirrored.Rounded.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }

    internal val lambda_renewVerifyContent:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // Untinted, so it inherits the control's content colour.
            Icon(
                imageVector = Icons.Rounded.Refresh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            // SemiBold single line with ellipsis, so it keeps one line like the neighbouring row.
            Text(
                text =
                    stringResource(
                        id = R.string.client_renew_dialog_verify,
                    ),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

    internal val lambda_cancelText:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // Plain CoolMist text with no weight override, so it reads as less prominent than the
            // bold or SemiBold rows.
            Text(
                text = stringResource(id = R.string.action_cancel),
                color = CoolMist,
            )
        }
}
