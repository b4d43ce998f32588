/*
 * Builds a caption from a song or recap payload, then shares a PNG image URI to Instagram Stories,
 * WhatsApp or the Android system chooser. share and shareRecap differ only in caption text; both
 * hand off to dispatchWithCaption, which routes by ShareTarget. Each direct target first checks
 * that some activity can handle its intent, then grants read access to the URI and starts the
 * activity. A missing handler or any launch failure drops to the system chooser, and a chooser
 * that opens is reported as FallbackToChooser rather than Launched.
 */
package com.example.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

object ShareCardDispatcher {

    private const val INSTAGRAM_PACKAGE = "com.instagram.android"
    private const val INSTAGRAM_STORY_ACTION = "com.instagram.android.share.ADD_TO_STORY"
    private const val WHATSAPP_PACKAGE = "com.whatsapp"
    private const val WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b"

    /**
     * The caption uses only title and artist; album, badgeText and artworkPath are not read here.
     */
    fun share(context: Context, imageUri: Uri, payload: ShareCardPayload, target: ShareTarget): ShareDispatchResult {
        val caption = "Estou ouvindo \"${payload.title}\" – ${payload.artist} no Up Music!"
        return dispatchWithCaption(context, imageUri, caption, target)
    }

    fun shareRecap(context: Context, imageUri: Uri, payload: RecapCardPayload, target: ShareTarget): ShareDispatchResult {
        // With topArtistName = null the suffix is empty, so the caption ends at "no Up Music!";
        // with a name, " Meu artista #1 é <name>!" is appended.
        val topArtist = payload.topArtistName?.let { " Meu artista #1 é $it!" } ?: ""
        val caption = "Confira meu resumo musical no Up Music!$topArtist"
        return dispatchWithCaption(context, imageUri, caption, target)
    }

    private fun dispatchWithCaption(
        context: Context,
        imageUri: Uri,
        shareCaption: String,
        target: ShareTarget
    ): ShareDispatchResult {
        // The when covers every ShareTarget value, so a new target will not compile until it gets
        // a branch here.
        return when (target) {
            ShareTarget.INSTAGRAM_STORIES -> shareToInstagramStories(context, imageUri, shareCaption)
            ShareTarget.WHATSAPP -> shareToWhatsApp(context, imageUri, shareCaption)
            ShareTarget.SYSTEM_CHOOSER -> shareViaSystemChooser(context, imageUri, shareCaption)
        }
    }

    /**
     * The caption is never attached to the Stories intent; it is passed along only for the chooser
     * fallback.
     */
    private fun shareToInstagramStories(
        context: Context,
        imageUri: Uri,
        fallbackCaption: String
    ): ShareDispatchResult {
        val intent = Intent(INSTAGRAM_STORY_ACTION).apply {
            setDataAndType(imageUri, "image/png")
            putExtra("source_application", context.packageName)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            clipData = ClipData.newRawUri("Up Music Story", imageUri)
        }

        // Checking resolution first means an intent that no installed activity handles, such as
        // when Instagram is absent, goes straight to the chooser instead of being started.
        if (!canResolve(context, intent)) {
            return launchChooserFallback(context, imageUri, fallbackCaption)
        }

        return runCatching {
            // The grant names the Instagram package directly, on top of the intent flag, and runs
            // before startActivity so the receiver can read the URI when it opens.
            context.grantUriPermission(INSTAGRAM_PACKAGE, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            ShareDispatchResult.Launched
        }.getOrElse {
            launchChooserFallback(context, imageUri, fallbackCaption)
        }
    }

    private fun shareToWhatsApp(
        context: Context,
        imageUri: Uri,
        caption: String
    ): ShareDispatchResult {
        // The consumer app is checked before the business app; if both are installed, only the
        // first is used.
        val targetPackage = listOf(WHATSAPP_PACKAGE, WHATSAPP_BUSINESS_PACKAGE)
            .firstOrNull { isPackageInstalled(context, it) }

        if (targetPackage == null) {
            return launchChooserFallback(context, imageUri, caption)
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            // setPackage pins the intent to the chosen app, so canResolve below checks that app
            // alone.
            setPackage(targetPackage)
            putExtra(Intent.EXTRA_STREAM, imageUri)
            putExtra(Intent.EXTRA_TEXT, caption)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            clipData = ClipData.newRawUri("Up Music Card", imageUri)
        }

        if (!canResolve(context, intent)) {
            return launchChooserFallback(context, imageUri, caption)
        }

        return runCatching {
            context.grantUriPermission(targetPackage, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            ShareDispatchResult.Launched
        }.getOrElse {
            launchChooserFallback(context, imageUri, caption)
        }
    }

    private fun shareViaSystemChooser(
        context: Context,
        imageUri: Uri,
        caption: String
    ): ShareDispatchResult {
        val baseIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            putExtra(Intent.EXTRA_TEXT, caption)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri("Up Music Card", imageUri)
        }

        // The chooser needs NEW_TASK because the Context may not be an Activity, and it carries
        // the grant flag so read access reaches whichever app is picked.
        val chooser = Intent.createChooser(baseIntent, "Compartilhar card Up Music").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        return runCatching {
            context.startActivity(chooser)
            ShareDispatchResult.Launched
        }.getOrElse {
            ShareDispatchResult.Error("Não foi possível abrir o menu de compartilhamento.")
        }
    }

    private fun launchChooserFallback(context: Context, imageUri: Uri, caption: String): ShareDispatchResult {
        val result = shareViaSystemChooser(context, imageUri, caption)
        // If the chooser opens, Launched becomes FallbackToChooser so callers can tell the
        // requested app was skipped; an Error is returned unchanged.
        return if (result == ShareDispatchResult.Launched) ShareDispatchResult.FallbackToChooser else result
    }

    @Suppress("DEPRECATION")
    private fun canResolve(context: Context, intent: Intent): Boolean {
        // API 33 and above need the ResolveInfoFlags overload; older levels use the deprecated int
        // overload, hence the suppression.
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        return resolved != null
    }

    @Suppress("DEPRECATION")
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        // getPackageInfo throws when the package is unknown, and runCatching turns that into
        // false.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                pm.getPackageInfo(packageName, 0)
            }
            true
        }.getOrDefault(false)
    }
}
