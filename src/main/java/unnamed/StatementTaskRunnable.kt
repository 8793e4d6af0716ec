/*
 * On run, calls statement.g.a(). All five when branches make that same call, so kind changes
 * nothing and any value, including unlisted ones, behaves alike.
 */
package unnamed

import androidx.room.QueryInterceptorStatement

class StatementTaskRunnable(val statement: QueryInterceptorStatement, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0     -> {
                statement.g.a()
            }
            1     -> {
                statement.g.a()
            }
            2     -> {
                statement.g.a()
            }
            3     -> {
                statement.g.a()
            }
            else  -> {
                statement.g.a()
            }
        }
    }
}
