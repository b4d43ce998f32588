/*
 * Suspends while the given host shows the message, so it must be called from a coroutine.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarSecond(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
