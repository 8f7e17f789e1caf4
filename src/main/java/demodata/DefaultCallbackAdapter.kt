package demodata

import androidx.room.migration.AutoMigrationSpec

/**
 * Declares no members of its own; all behavior comes from AutoMigrationSpec.
 */
class DefaultCallbackAdapter : AutoMigrationSpec
