/*
 * Moves from version 25 to 26 by adding the nullable hash column to Device, which existing rows
 * get as NULL.
 */
package com.brideto.data.local.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration25To26 extends Migration {

    public Migration25To26() {
        super(25, 26);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase db) {
        db.execSQL("ALTER TABLE `Device` ADD COLUMN `hash` TEXT DEFAULT NULL");
    }
}
