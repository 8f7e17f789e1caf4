/*
 * Moves from version 23 to 24 without changing the schema. It keeps the chain unbroken, so Room
 * can still reach version 26.
 */
package com.brideto.data.local.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration23To24 extends Migration {

    public Migration23To24() {
        super(23, 24);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase db) {
        // No schema changes between these versions.
    }
}
