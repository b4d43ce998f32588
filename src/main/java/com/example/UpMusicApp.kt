/*
 * Application entry point that builds the shared dependency container at startup and gives Coil
 * one app-wide image loader. The loader takes its network client from the container through a
 * lambda, so the container must already be assigned in onCreate before images load.
 */
package com.example

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * Custom Application class for UpMusic.
 * Exposes the app container and configures a global Coil ImageLoader.
 */
class UpMusicApp : Application(), ImageLoaderFactory {

    /**
     * Assigned once in onCreate, and the setter is private; reading it before then throws because
     * it is lateinit.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient { container.mediaOkHttpClient }
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("upmusic_cover_cache"))
                    .maxSizeBytes(120L * 1024 * 1024) // 120 MB
                    .build()
            }
            .respectCacheHeaders(false)
            .crossfade(180)
            .build()
    }
}
