/*
 * The panel's HTTP API under https://panel.example/api/apk/v1/. Retrofit is built without a
 * converter, so bodies go out as JSON RequestBody and replies come back as ResponseBody, or as
 * Response<ResponseBody> where the caller reads the status or the error body.
 */
package com.example.data.panel

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface UpMusicPanelApi {
    // Catalogue and content
    @GET("bootstrap")
    suspend fun getBootstrap(): ResponseBody

    @GET("home")
    suspend fun getHome(): ResponseBody

    @GET("radios")
    suspend fun getRadios(): ResponseBody

    /**
     * idOrGenre is percent-encoded into the path, so a genre with a space goes out as %20. exclude
     * is dropped when null. The Response return keeps a non-2xx reply readable instead of thrown.
     */
    @GET("radios/{idOrGenre}/stream")
    suspend fun getRadioStream(
        @Path("idOrGenre") idOrGenre: String,
        @Query("limit") limit: Int,
        @Query("exclude") exclude: String?,
    ): Response<ResponseBody>

    /**
     * Takes the same parameters as getRadioStream; only the path segment differs, singular radio
     * instead of radios.
     */
    @GET("radio/{idOrGenre}/stream")
    suspend fun getRadioStreamAlias(
        @Path("idOrGenre") idOrGenre: String,
        @Query("limit") limit: Int,
        @Query("exclude") exclude: String?,
    ): Response<ResponseBody>

    /**
     * featured and onlyOnline go out as numbers, e.g. featured=1, and are dropped when null, while
     * page, limit and sort are always sent. A non-2xx reply throws, because the return is a bare
     * ResponseBody.
     */
    @GET("live-radios")
    suspend fun getLiveRadios(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("q") query: String?,
        @Query("state") state: String?,
        @Query("genre") genre: String?,
        @Query("featured") featured: Int?,
        @Query("onlyOnline") onlyOnline: Int?,
        @Query("sort") sort: String,
    ): ResponseBody

    @GET("live-radios/{radioId}/now-playing")
    suspend fun getLiveRadioNowPlaying(@Path("radioId") radioId: String): ResponseBody

    /**
     * currentVersion is always sent and versionCode is dropped when null; the caller reads the
     * status from the Response.
     */
    @GET("app-update")
    suspend fun getAppUpdate(
        @Query("currentVersion") currentVersion: String,
        @Query("versionCode") versionCode: Int?,
    ): Response<ResponseBody>

    @POST("tracks/{trackId}/play")
    suspend fun recordTrackPlay(@Path("trackId") remoteTrackId: String): ResponseBody

    /**
     * generate is a non-null Boolean, so it always goes out as generate=true or generate=false,
     * unlike the nullable generate of the two lookups below.
     */
    @GET("artist-profile")
    suspend fun getArtistProfile(
        @Query("name") artistName: String,
        @Query("id") artistId: String?,
        @Query("generate") generate: Boolean,
    ): ResponseBody

    /**
     * A null generate leaves the parameter out of the query entirely.
     */
    @GET("artists/by-name")
    suspend fun getArtistByName(
        @Query("q") query: String,
        @Query("generate") generate: Boolean?,
    ): Response<ResponseBody>

    /**
     * idOrName is encoded as one path segment, so a slash inside a name is sent as %2F rather than
     * splitting the path.
     */
    @GET("artists/{idOrName}")
    suspend fun getArtistByIdOrName(
        @Path("idOrName") artistIdOrName: String,
        @Query("generate") generate: Boolean?,
    ): Response<ResponseBody>

    @GET("catalogs")
    suspend fun getCatalogs(): ResponseBody

    @GET("playlists")
    suspend fun getPlaylists(): ResponseBody

    @GET("tracks")
    suspend fun getTracks(): ResponseBody

    // Plans and payment
    @GET("plans")
    suspend fun getPlans(
        @Query("activationCode") activationCode: String?,
        @Header("Authorization") auth: String?,
    ): Response<ResponseBody>

    /**
     * auth is nullable here, so a checkout can go out with no Authorization header at all; the
     * body is the caller's JSON as it stands.
     */
    @POST("plans/checkout")
    suspend fun createPlanCheckout(
        @Header("Authorization") auth: String?,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Takes the same header and body as createPlanCheckout, under payments/checkout.
     */
    @POST("payments/checkout")
    suspend fun createPaymentCheckoutAlias(
        @Header("Authorization") auth: String?,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @GET("payment-orders/{orderId}/status")
    suspend fun getPaymentOrderStatus(
        @Path("orderId") orderId: String,
        @Header("Authorization") auth: String?,
    ): Response<ResponseBody>

    // Client account
    @POST("client/login")
    suspend fun loginClient(@Body body: RequestBody): Response<ResponseBody>

    @POST("client/activate")
    suspend fun activateClient(@Body body: RequestBody): Response<ResponseBody>

    /**
     * auth is a non-null String here, so the header is always sent, and all three device
     * parameters are required query values.
     */
    @GET("client/status")
    suspend fun getClientStatus(
        @Header("Authorization") auth: String,
        @Query("deviceId") deviceId: String,
        @Query("deviceMac") deviceMac: String,
        @Query("deviceFingerprint") deviceFingerprint: String,
    ): Response<ResponseBody>

    /**
     * Takes the same header and device parameters as getClientStatus, under clients/status.
     */
    @GET("clients/status")
    suspend fun getClientStatusAlias(
        @Header("Authorization") auth: String,
        @Query("deviceId") deviceId: String,
        @Query("deviceMac") deviceMac: String,
        @Query("deviceFingerprint") deviceFingerprint: String,
    ): Response<ResponseBody>

    @POST("client/register/email-code")
    suspend fun sendRegistrationEmailCode(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Takes the same body as sendRegistrationEmailCode, under clients/register/email-code.
     */
    @POST("clients/register/email-code")
    suspend fun sendRegistrationEmailCodeAlias(@Body body: RequestBody): Response<ResponseBody>

    @POST("client/register")
    suspend fun registerClient(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Because auth is nullable, this call can go out unauthenticated when the caller passes null.
     */
    @POST("client/bind-partner")
    suspend fun bindPartner(
        @Header("Authorization") auth: String?,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @POST("client/heartbeat")
    suspend fun sendClientHeartbeat(
        @Header("Authorization") auth: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Response<Unit> discards any body that comes back, so only the status is left to read.
     */
    @POST("client/logout")
    suspend fun logoutClient(@Header("Authorization") auth: String): Response<Unit>

    // Cloud library
    @POST("client/library/sync")
    suspend fun syncClientLibrary(
        @Header("Authorization") authorization: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * A null since omits the parameter from the query.
     */
    @GET("client/library")
    suspend fun getClientLibrary(
        @Header("Authorization") authorization: String,
        @Query("since") since: Long?,
    ): Response<ResponseBody>

    @POST("library/likes/toggle")
    suspend fun toggleLibraryLike(
        @Header("Authorization") auth: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @POST("library/playlists")
    suspend fun createLibraryPlaylist(
        @Header("Authorization") auth: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * playlistId fills the path, and the JSON body goes out with a PUT.
     */
    @PUT("library/playlists/{playlistId}")
    suspend fun updateLibraryPlaylist(
        @Header("Authorization") auth: String,
        @Path("playlistId") playlistId: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * A DELETE with no body; the playlist is named only by its path segment.
     */
    @DELETE("library/playlists/{playlistId}")
    suspend fun deleteLibraryPlaylist(
        @Header("Authorization") auth: String,
        @Path("playlistId") playlistId: String,
    ): Response<ResponseBody>

    @POST("library/playlists/{playlistId}/tracks")
    suspend fun addTracksToLibraryPlaylist(
        @Header("Authorization") auth: String,
        @Path("playlistId") playlistId: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @DELETE("library/playlists/{playlistId}/tracks/{trackId}")
    suspend fun removeTrackFromLibraryPlaylist(
        @Header("Authorization") auth: String,
        @Path("playlistId") playlistId: String,
        @Path("trackId") trackId: String,
    ): Response<ResponseBody>

    @PUT("library/preferences")
    suspend fun updateLibraryPreferences(
        @Header("Authorization") authorization: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @PUT("library/playback")
    suspend fun updateLibraryPlayback(
        @Header("Authorization") authorization: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @POST("library/history")
    suspend fun recordLibraryHistory(
        @Header("Authorization") auth: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>
}
