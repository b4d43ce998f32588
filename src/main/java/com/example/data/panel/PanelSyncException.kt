/*
 * A catalog sync that could not complete; retryable tells the caller whether trying again later
 * may succeed.
 */
package com.example.data.panel

class PanelSyncException(
    message: String,
    val retryable: Boolean,
    cause: Throwable?,
) : Exception(message, cause)
