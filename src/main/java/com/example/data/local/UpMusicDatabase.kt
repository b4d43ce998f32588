/*
 * The app's one Room database: tracks, playlists with their ordered track links, and the legacy
 * linked folders table.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        TrackEntity::class,
        PlaylistEntity::class,
        PlaylistTrackCrossRef::class,
        LinkedFolderEntity::class,
    ],
    version = 1,
    exportSchema = false
)
abstract class UpMusicDatabase : RoomDatabase() {
    abstract fun upMusicDao(): UpMusicDao

    companion object {
        private const val DATABASE_NAME = "upmusic.db"

        fun create(context: Context): UpMusicDatabase =
            Room.databaseBuilder(context.applicationContext, UpMusicDatabase::class.java, DATABASE_NAME)
                .build()
    }
}
