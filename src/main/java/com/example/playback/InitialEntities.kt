package com.example.playback

import com.example.data.local.TrackEntity
import com.example.data.panel.PanelRadioItem

/** Converts the radio's initial tracks to entities. */
internal fun PlaybackController.initialEntities(radio: PanelRadioItem): List<TrackEntity> =
    radio.initialTracks.map { repository.panelTrackToEntity(it) }
