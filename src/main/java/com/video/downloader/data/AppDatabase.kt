/*
 * Room database that exposes the media DAO, with a shared volatile instance slot and a lock held
 * in its companion.
 */
package com.video.downloader.data

import androidx.room.RoomDatabase
import unnamed.DatabaseLock
import unnamed.MediaDao

abstract class AppDatabase : RoomDatabase() {

    abstract val mediaDao: MediaDao

    companion object {
        @Volatile
        @JvmField
        var instance: AppDatabase? = null

        @JvmField
        val lock: DatabaseLock = DatabaseLock(1)
    }
}
