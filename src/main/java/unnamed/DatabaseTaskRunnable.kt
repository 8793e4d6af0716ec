/*
 * Runs database.g.a() whichever kind it was built with, since every branch of the when makes that
 * same call, so kind changes nothing here.
 */
package unnamed

import androidx.room.QueryInterceptorDatabase

class DatabaseTaskRunnable(val database: QueryInterceptorDatabase, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0     -> {
                database.g.a()
            }
            1     -> {
                database.g.a()
            }
            2     -> {
                database.g.a()
            }
            else  -> {
                database.g.a()
            }
        }
    }
}
