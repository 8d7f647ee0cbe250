/*
 * Keeps a SQLite file with two tables of bare integer ids, which are created the first time it is
 * opened, at schema version 1. getDatabase hands out a single instance per process. Each of its
 * two DAO objects can only empty its own table, and each delete runs on the IO dispatcher.
 */
package it.b810group.safetyseat.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's local database of car seats and contacts, one per process. */
class SafetySeatDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "safetyseat.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE car_seats (id INTEGER PRIMARY KEY)")
        db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    inner class CarSeatsDao {
        suspend fun clearCarSeats() = clear("car_seats")
    }

    inner class ContactsDao {
        suspend fun clearContacts() = clear("contacts")
    }

    fun carSeatsDao() = CarSeatsDao()

    fun contactsDao() = ContactsDao()

    // Deletes every row, off the main thread.
    private suspend fun clear(table: String) {
        // A null where clause matches every row, so the table stays but is left empty.
        withContext(Dispatchers.IO) { writableDatabase.delete(table, null, null) }
    }

    companion object {

        /**
         * Makes a write from one thread visible to the unlocked read in the others.
         */
        @Volatile
        private var instance: SafetySeatDatabase? = null

        /**
         * The unlocked read handles the usual case. The second check under the lock stops two
         * threads that both saw null from building two helpers. Only the application context is
         * kept, so no activity is held.
         */
        fun getDatabase(context: Context): SafetySeatDatabase =
            instance ?: synchronized(this) {
                instance ?: SafetySeatDatabase(context.applicationContext).also { instance = it }
            }
    }
}
