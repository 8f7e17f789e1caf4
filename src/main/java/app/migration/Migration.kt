/*
 * Migration contract whose default migrate leaves the database untouched.
 */
package app.migration

import database.Database

interface Migration {
    fun migrate(db: Database) {
    }
}
