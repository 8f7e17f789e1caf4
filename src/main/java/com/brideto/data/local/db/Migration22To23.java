/*
 * Moves from version 22 to 23 by rebuilding the Device table, since the change cannot be made in
 * place with ALTER TABLE. A new table is created, the listed columns are copied, the old table is
 * dropped and the new one renamed, and then the ssid index is rebuilt. The new table has no
 * bg_color or hash columns; later migrations add them.
 */
package com.brideto.data.local.db;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import demodata.DefaultCallbackAdapter;

final class Migration22To23 extends Migration {
    /**
     * Its onPostMigrate runs after the table swap, once the new Device table is in place.
     */
    private final AutoMigrationSpec autoMigrationSpec;

    public Migration22To23() {
        super(22, 23);
        this.autoMigrationSpec = new DefaultCallbackAdapter();
    }

    @Override
    public void migrate(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `_new_Device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order` INTEGER NOT NULL DEFAULT 2147483647, `name` TEXT, `ssid` TEXT, `mac` TEXT, `wifi_security` TEXT, `password` TEXT, `type` TEXT DEFAULT 'B_PATROM', `is_similar_type` INTEGER, `ctrl_type` INTEGER, `version` REAL, `channels` TEXT DEFAULT '[]', `ap_state` INTEGER DEFAULT 0, `captive` INTEGER NOT NULL DEFAULT 1, `flags` TEXT DEFAULT '[]', `modems_id` TEXT DEFAULT '[]', `mqtt_username` TEXT, `mqtt_password` TEXT, `created_ts` INTEGER NOT NULL DEFAULT 0, `conn_name` TEXT NOT NULL DEFAULT '', `conn_type` TEXT NOT NULL DEFAULT 'UNKNOWN', `conn_ip` TEXT DEFAULT '192.168.2.1', `state` TEXT NOT NULL DEFAULT '[\"\"]')");
        // Every listed column must exist in the old Device table, or the SELECT fails. Old columns
        // that are not listed are lost.
        db.execSQL("INSERT INTO `_new_Device` (`id`,`order`,`name`,`ssid`,`mac`,`wifi_security`,`password`,`type`,`is_similar_type`,`ctrl_type`,`version`,`channels`,`ap_state`,`captive`,`flags`,`modems_id`,`mqtt_username`,`mqtt_password`,`created_ts`,`conn_name`,`conn_type`,`conn_ip`,`state`) SELECT `id`,`order`,`name`,`ssid`,`mac`,`wifi_security`,`password`,`type`,`is_similar_type`,`ctrl_type`,`version`,`channels`,`ap_state`,`captive`,`flags`,`modems_id`,`mqtt_username`,`mqtt_password`,`created_ts`,`conn_name`,`conn_type`,`conn_ip`,`state` FROM `Device`");
        // Dropping the old table also drops its index, which is why the index is created again
        // below.
        db.execSQL("DROP TABLE `Device`");
        db.execSQL("ALTER TABLE `_new_Device` RENAME TO `Device`");
        // Must come after the rename, so the index is attached to the final `Device` table.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Device_ssid` ON `Device` (`ssid`)");
        autoMigrationSpec.onPostMigrate(db);
    }
}
