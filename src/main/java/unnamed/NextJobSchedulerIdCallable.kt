/*
 * Hands out job-scheduler ids from a counter kept in the WorkManager preference table, limited to
 * the range minId..maxId. A stored value outside that range is replaced by minId, and the counter
 * restarts just after it.
 */
package unnamed

import androidx.work.impl.model.Preference
import androidx.work.impl.utils.IdGenerator
import java.util.concurrent.Callable

class NextJobSchedulerIdCallable(
        val generator: IdGenerator, val maxId: Int) : Callable<Int?> {
    val minId: Int = 0

    override fun call(): Int {
        val workDatabase = generator.workDatabase
        val id =
                workDatabase.preferenceDao().getLongValue("next_job_scheduler_id")?.toInt() ?: 0
        val nextId = if (id == Int.MAX_VALUE) 0 else id + 1
        workDatabase.preferenceDao()
                .insertPreference(Preference("next_job_scheduler_id", nextId.toLong()))
        var result = id
        // With maxId 100 and a stored 101, 102 is written first, then overwritten by 1, and 0 is
        // returned.
        if (!(minId <= result && result <= maxId)) {
            result = minId
            workDatabase.preferenceDao()
                    .insertPreference(Preference("next_job_scheduler_id", (result + 1).toLong()))
        }
        return result
    }
}
