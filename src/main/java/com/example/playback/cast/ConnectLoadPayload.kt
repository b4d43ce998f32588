/*
 * Carries a queue plus its start index and position in milliseconds; radio fields are nullable.
 */
package com.example.playback.cast

data class ConnectLoadPayload(
    val controllerName: String,
    val startIndex: Int,
    val positionMs: Long,
    val radioName: String?,
    val liveRadioName: String?,
    val liveFrequency: String?,
    val queue: List<ConnectMediaItemPayload>
)
