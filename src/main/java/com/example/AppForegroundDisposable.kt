/*
 * Cleanup result for a disposable effect: when the effect leaves composition or restarts, it marks
 * the app as not in the foreground and detaches the lifecycle observer so it stops receiving
 * events.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.ui.viewmodel.UpMusicViewModel

internal class AppForegroundDisposable(
    private val viewModel: UpMusicViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        viewModel.setAppForeground(false)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
