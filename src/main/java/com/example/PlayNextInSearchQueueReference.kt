/*
 * Builds a TrackEntity callback that hands each track to the view model's playNextInQueue.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun PlayNextInSearchQueueReference(viewModel: UpMusicViewModel): (TrackEntity) -> Unit = viewModel::playNextInQueue
