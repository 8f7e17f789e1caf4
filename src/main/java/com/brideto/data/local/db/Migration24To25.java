/*
 * Moves from version 24 to 25 by adding the bg_color column to Device.
 */
package com.brideto.data.local.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration24To25 extends Migration {
    public Migration24To25() {
        super(24, 25);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase db) {
        // SQLite only adds a NOT NULL column if it has a non-null default, which also fills
        // existing rows.
        db.execSQL("ALTER TABLE `Device` ADD COLUMN `bg_color` INTEGER NOT NULL DEFAULT -13290187");
    }
}
