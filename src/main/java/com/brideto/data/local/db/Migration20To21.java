/*
 * Moves the schema from version 20 to 21 by creating the Group and GroupDevice tables and the
 * unique name index, with the same SQL that DB_Impl uses for fresh installs.
 */
package com.brideto.data.local.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class Migration20To21 extends Migration {

    public Migration20To21() {
        super(20, 21);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order` INTEGER NOT NULL DEFAULT 2147483647, `name` TEXT, `createdTs` INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Group_name` ON `Group` (`name`)");
        // The foreign key to Device requires the Device table to exist already at version 20.
        db.execSQL("CREATE TABLE IF NOT EXISTS `GroupDevice` (`groupId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `deviceId`), FOREIGN KEY(`groupId`) REFERENCES `Group`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`deviceId`) REFERENCES `Device`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
    }
}
