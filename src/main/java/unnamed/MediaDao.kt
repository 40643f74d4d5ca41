package unnamed

import androidx.room.RoomDatabase
import com.google.gson.Gson

/** The monitor that guards AppDatabase.instance while it is built. */
class DatabaseLock(kind: Int)

/** The finished items, one row each: the key and the item as JSON. */
class MediaDao(private val db: RoomDatabase) {
    private val gson = Gson()

    fun all(): List<DownloadItem> = db.openHelper.writableDatabase.query("SELECT data FROM media").use { c ->
        List(c.count) { c.moveToPosition(it); gson.fromJson(c.getString(0), DownloadItem::class.java) }
    }

    fun insert(item: DownloadItem) = db.openHelper.writableDatabase
        .execSQL("INSERT OR REPLACE INTO media (key, data) VALUES (?, ?)", arrayOf(item.key, gson.toJson(item)))

    fun delete(key: String) = db.openHelper.writableDatabase.execSQL("DELETE FROM media WHERE key = ?", arrayOf(key))
}
