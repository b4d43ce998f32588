/*
 * Reports how a share attempt ended: direct launch, chooser fallback, or failure.
 */
package com.example.share

sealed class ShareDispatchResult {
    data object Launched : ShareDispatchResult()
    data object FallbackToChooser : ShareDispatchResult()
    data class Error(val message: String) : ShareDispatchResult()
}
