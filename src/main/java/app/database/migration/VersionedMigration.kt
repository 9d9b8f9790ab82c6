/*
 * Base class for migrations that carry their start and end schema versions, with migrate left to
 * subclasses.
 */
package app.database.migration

import androidx.sqlite.db.SupportSQLiteDatabase as SqlDatabase

internal abstract class VersionedMigration(@JvmField val startVersion: Int, @JvmField val endVersion: Int) {
    abstract fun migrate(db: SqlDatabase)
}
