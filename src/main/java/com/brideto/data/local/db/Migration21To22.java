/*
 * Moves from version 21 to 22 by adding the nullable is_similar_type column to Device.
 */
package com.brideto.data.local.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration21To22 extends Migration {

    public Migration21To22() {
        super(21, 22);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase db) {
        db.execSQL("ALTER TABLE `Device` ADD COLUMN `is_similar_type` INTEGER DEFAULT NULL");
    }
}
