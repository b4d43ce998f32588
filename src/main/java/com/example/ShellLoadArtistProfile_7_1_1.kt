/*
 * Suspending helper that takes the artist name and id from a route and passes them to
 * loadArtistProfile. It must be called from a coroutine.
 */
package com.example

import com.example.ui.navigation.ArtistProfileRoute
import com.example.ui.viewmodel.UpMusicViewModel

internal suspend fun shellLoadArtistProfile(viewModel: UpMusicViewModel, route: ArtistProfileRoute) =
    viewModel.loadArtistProfile(route.artistName, route.artistId)
