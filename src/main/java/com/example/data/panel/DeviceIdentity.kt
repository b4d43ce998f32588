/*
 * Groups the identifiers of one device; drmId and androidId may be absent.
 */
package com.example.data.panel

data class DeviceIdentity(
    val deviceId: String,
    val deviceMac: String,
    val deviceFingerprint: String,
    val drmId: String?,
    val androidId: String?,
    val deviceModel: String,
)
