/*
 * Migration base that declares its start and end version numbers.
 */
package app.migration

import database.Database

abstract class BaseMigration(
    @JvmField val startVersion: Int,
    @JvmField val endVersion: Int
) {
    abstract fun migrate(db: Database)
}
