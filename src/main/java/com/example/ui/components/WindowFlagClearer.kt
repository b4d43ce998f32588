/*
 * Returned from a DisposableEffect so that leaving composition clears keep-screen-on; a null
 * window does nothing.
 */
package com.example.ui.components

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Drops the keep-screen-on flag when the effect is disposed
class WindowFlagClearer(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
