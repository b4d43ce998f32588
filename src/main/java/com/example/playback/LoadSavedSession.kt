package com.example.playback

/** Reads the persisted snapshot. */
internal suspend fun PlaybackController.loadSavedSession(): PlaybackSessionSnapshot? = sessionStore.load()
