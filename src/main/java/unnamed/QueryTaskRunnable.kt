/*
 * On run, calls query.a() and then database.g.a(), in that order. Both when branches are
 * identical, so kind makes no difference.
 */
package unnamed

import androidx.room.QueryInterceptorDatabase
import androidx.room.QueryInterceptorProgram
import androidx.sqlite.db.SupportSQLiteQuery

class QueryTaskRunnable(val database: QueryInterceptorDatabase, val query: SupportSQLiteQuery, val program: QueryInterceptorProgram, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0     -> {
                query.a()
                database.g.a()
            }
            else  -> {
                query.a()
                database.g.a()
            }
        }
    }
}
