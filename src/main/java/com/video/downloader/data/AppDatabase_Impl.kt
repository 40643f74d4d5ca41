/*
 * Supplies the Room database's concrete parts: the media DAO, an open helper that creates the
 * single media table, an invalidation tracker for that table and a way to empty it. The open
 * helper comes from the configuration's own factory, built with the database name and a version-1
 * callback.
 */
package com.video.downloader.data

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import unnamed.MediaDao

/** The implementation Room.databaseBuilder looks up by name (what Room's compiler would write). */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Created on first access and then reused, so each database instance has exactly one MediaDao.
     */
    override val mediaDao by lazy { MediaDao(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                // Runs only when the database file is first created; key is the primary key, so
                // the table holds at most one row per key.
                override fun onCreate(db: SupportSQLiteDatabase) =
                    db.execSQL("CREATE TABLE media (key TEXT PRIMARY KEY NOT NULL, data TEXT NOT NULL)")

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()
    )

    /**
     * Only the media table is tracked, so only writes to it notify observers.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, "media")

    /**
     * Deletes the rows but keeps the table; writableDatabase opens the database if it is not yet
     * open.
     */
    override fun clearAllTables() = openHelper.writableDatabase.execSQL("DELETE FROM media")
}
