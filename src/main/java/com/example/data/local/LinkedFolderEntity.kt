/*
 * A device folder once linked to the library; the panel-only library keeps none, and
 * `UpMusicDao.clearLinkedFolders` empties the table.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "linked_folders")
data class LinkedFolderEntity(
    @PrimaryKey
    val uri: String,

    val name: String,
)
