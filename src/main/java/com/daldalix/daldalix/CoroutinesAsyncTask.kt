/*
 * Runs a task in AsyncTask style with coroutines: execute calls onPreExecute on the calling
 * thread, runs doInBackground on the IO dispatcher under job, then delivers the result to
 * onPostExecute on the main thread. Cancelling job sets cancelled, which drops the result and any
 * queued progress updates.
 */
package com.daldalix.daldalix

import android.annotation.SuppressLint
import androidx.annotation.MainThread
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@MainThread
abstract class CoroutinesAsyncTask<Params, Progress, Result> {
    /**
     * Parent of the background coroutine; cancelling it stops doInBackground at its next
     * suspension point.
     */
    val job = Job()

    var status = Status.PENDING
    protected var cancelled = false

    enum class Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    protected open fun onPreExecute() {}
    protected abstract suspend fun doInBackground(vararg params: Params): Result
    open fun onPostExecute(result: Result) {}
    open fun onProgressUpdate(vararg values: Progress) {}

    @SuppressLint("StaticFieldLeak")
    fun execute(vararg params: Params): CoroutinesAsyncTask<Params, Progress, Result> {
        when {
            // Any status but PENDING throws, so an instance cannot be executed twice.
            status != Status.PENDING -> when (status) {
                Status.RUNNING -> throw IllegalStateException("Cannot execute task: the task is already running.")
                Status.FINISHED -> throw IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)")
                else -> {}
            }
        }
        status = Status.RUNNING
        // execute runs on the main thread, so setup completes before doInBackground starts.
        onPreExecute()

        // Registered before the launch so that the cancelled flag is set whenever job ends by
        // cancellation.
        job.invokeOnCompletion{ throwable ->
            if (throwable is CancellationException) {
                cancelled = true
                GlobalScope.launch(Dispatchers.Main) {
                    onCancelled()
                }
            }
        }

        CoroutineScope(Dispatchers.IO + job).launch {
            val result = doInBackground(*params)
            onCancelled()
            status = Status.FINISHED
            withContext(Dispatchers.Main) {
                // Checked on the main thread, so a cancel that lands after doInBackground returns
                // still drops the result.
                if (!job.isCancelled && !cancelled) {
                    onPostExecute(result)
                }
            }
        }
        return this
    }

    protected fun publishProgress(vararg values: Progress) {
        // Posted asynchronously to the main thread and skipped if job was cancelled by then.
        GlobalScope.launch(Dispatchers.Main) {
            if (!job.isCancelled) {
                onProgressUpdate(*values)
            }
        }
    }

    fun onCancelled() {}
}
