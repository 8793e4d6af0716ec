/*
 * Hands out alarm-manager ids from a counter kept in the WorkManager preference table: it returns
 * the stored value, or 0 if none, and stores the next one.
 */
package unnamed

import androidx.work.impl.model.Preference
import androidx.work.impl.utils.IdGenerator
import java.util.concurrent.Callable

class NextAlarmManagerIdCallable(val generator: IdGenerator): Callable<Int?> {
    override fun call(): Int {
        val workDatabase = generator.workDatabase
        val id =
                workDatabase.preferenceDao().getLongValue("next_alarm_manager_id")?.toInt() ?: 0
        // Int.MAX_VALUE wraps to 0.
        val nextId = if (id == Int.MAX_VALUE) 0 else id + 1
        workDatabase.preferenceDao()
                .insertPreference(Preference("next_alarm_manager_id", nextId.toLong()))
        return id
    }
}
