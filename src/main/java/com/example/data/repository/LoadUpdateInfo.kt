/*
 * Runs the home, radio, plan, app-update and, if needed, live-radio loads concurrently in the
 * caller's scope. It waits for all of them and returns only the update result.
 */
package com.example.data.repository

import com.example.data.panel.PanelAppUpdateInfo
import com.example.data.panel.PanelBootstrapManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadUpdateInfo(
    bootstrap: PanelBootstrapManifest,
    repository: MusicRepository,
): PanelAppUpdateInfo? {
    val homeJob = async { repository.homeJob() }
    val radiosJob = async { repository.radiosJob() }
    val plansJob = async { repository.plansJob() }
    val updateJob = async {
        repository.panelSource.fetchAppUpdate("2.4.3", 243)
    }
    // Live radios load only when the manifest lists none; the null job then makes the later await
    // a no-op.
    val liveRadiosJob = if (bootstrap.liveRadios.isEmpty()) {
        async { repository.liveRadiosJob() }
    } else {
        null
    }
    homeJob.await()
    radiosJob.await()
    plansJob.await()
    liveRadiosJob?.await()
    return updateJob.await()
}
