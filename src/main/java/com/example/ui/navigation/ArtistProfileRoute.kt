/*
 * Route to one artist's profile. The name is always given; the panel id, when known, lets the
 * profile be fetched without a name lookup.
 */
package com.example.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ArtistProfileRoute(
    val artistName: String,
    val artistId: String? = null
)
