package database

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The database a migration step works on (app.migration.BaseMigration, app.migration.Migration).
 */
typealias Database = SupportSQLiteDatabase
