/*
 * Hands the cloud resume state to the playback controller, which decides whether it is eligible;
 * any exception thrown there is caught and dropped.
 */
package com.example.ui.viewmodel

import com.example.data.panel.CloudPlaybackResumeState

/**
 * Asks the playback controller to restore playback from the cloud resume state,
 * if it is eligible. Failures are swallowed.
 */
internal class CloudResumeRestorer(
    private val model: UpMusicViewModel,
    private val resumeState: CloudPlaybackResumeState,
) {
    suspend fun run() {
        runCatching {
            model.playbackController.restoreFromCloudIfEligible(resumeState)
        }
    }
}
