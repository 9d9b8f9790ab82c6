/*
 * Migration contract whose default migrate leaves the database unchanged.
 */
package app.database.migration

import androidx.sqlite.db.SupportSQLiteDatabase as SqlDatabase

internal interface DatabaseMigration {
    fun migrate(db: SqlDatabase) {}
}
