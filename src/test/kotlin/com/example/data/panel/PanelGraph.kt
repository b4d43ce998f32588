package com.example.data.panel

import android.app.Application
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * The panel services built the way AppContainer builds them, against the stand-in panel that the
 * build starts (stubs/panel/PanelServer.java). apiCalls counts the session manager's API lookups.
 */
class PanelGraph(app: Application) {
    var apiCalls = 0

    val session: PanelClientSessionManager by lazy {
        PanelClientSessionManager(context = app, apiProvider = { apiCalls++; api })
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .addInterceptor(
                UpMusicNetworkHeaders.createInterceptor(
                    "panel.example",
                    apkKeyProvider = { "" },
                    bearerTokenProvider = { session.currentBearerToken() },
                    deviceIdProvider = { session.resolveDeviceId() },
                ),
            )
            .build()
    }

    val api: UpMusicPanelApi by lazy {
        Retrofit.Builder().baseUrl("https://panel.example/api/apk/v1/").client(client).build()
            .create(UpMusicPanelApi::class.java)
    }

    val source by lazy { UpMusicPanelSource(api) }

    companion object {
        /** Waits until the stand-in answers on its address (-Dpanel.host), port 443 (it starts while the tests compile). */
        fun awaitStandIn() {
            val deadline = System.currentTimeMillis() + 60_000
            while (true) {
                try {
                    Socket().use { it.connect(InetSocketAddress(System.getProperty("panel.host", "127.0.0.1"), 443), 1_000) }
                    return
                } catch (e: Exception) {
                    if (System.currentTimeMillis() > deadline) throw IllegalStateException("stand-in panel not running", e)
                    Thread.sleep(250)
                }
            }
        }

        /** Saves a session token the way the session manager stores one when the key store is unavailable. */
        fun saveSessionToken(app: Application, token: String) {
            app.getSharedPreferences("upmusic_client_session", 0).edit().putString("client_token_fb_v1", token).commit()
        }
    }
}
