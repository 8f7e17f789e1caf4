/*
 * Abstract Room database base that declares no DAO accessors of its own.
 */
package ir.midenor.relog.data.local.db

import androidx.room.RoomDatabase

abstract class LogDatabase : RoomDatabase()
