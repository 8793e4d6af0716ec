/*
 * Creates cursors for SQLiteDatabase queries in one of two ways, chosen by mode. Mode 0 binds a
 * SupportSQLiteQuery's arguments and returns a plain SQLiteCursor. Any other mode hands the whole
 * construction to a four-argument function.
 */
package unnamed

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.framework.FrameworkSQLiteProgram
import kotlin.jvm.functions.Function4

class QueryCursorFactory(val mode: Int, val handler: Any?): SQLiteDatabase.CursorFactory {
    override fun newCursor(db: SQLiteDatabase?, masterQuery: SQLiteCursorDriver?, editTable: String?, query: SQLiteQuery?): Cursor {
        when (mode) {
            // Callback is a SupportSQLiteQuery
            0 -> {
                (handler as SupportSQLiteQuery).bindTo(FrameworkSQLiteProgram(query!!))
                // Binding happens before the cursor is built, so the cursor runs with the
                // arguments in place. query must be non-null here.
                return SQLiteCursor(masterQuery, editTable, query)
            }
            // Callback is a function that creates the Cursor
            else -> {
                // The function receives all four arguments unchanged, and its result must be a
                // Cursor or the cast throws.
                return (handler as Function4<SQLiteDatabase?, SQLiteCursorDriver?, String?, SQLiteQuery?, Any?>).invoke(db, masterQuery, editTable, query) as Cursor
            }
        }
    }
}
