/*
 * Runs a block on a background executor through an AsyncTask and passes its outcome to one of two
 * callbacks on completion. runAsync uses the shared thread pool, runOn accepts any executor, and
 * newTask builds the task. An exception from the block is caught in the background and later
 * handed to onError.
 */
package app.ble.gatt

import android.os.AsyncTask
import java.util.concurrent.Executor

@Suppress("DEPRECATION")
fun <T> runOn(
    executor: Executor,
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void, Void, T> = newTask(block, onError, onSuccess).executeOnExecutor(executor)

fun <T> runAsync(
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void, Void, T> {
    val executor = AsyncTask.THREAD_POOL_EXECUTOR
    return runOn(executor, block, onError, onSuccess)
}

@Suppress("DEPRECATION")
fun <T> newTask(
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void, Void, T> = object : AsyncTask<Void, Void, T>() {
    // Set only when the block throws; whether it is initialized is what marks a run as failed.
    private lateinit var failure: Throwable
    override fun doInBackground(vararg params: Void?): T? = try {
        block.invoke()
    } catch (ex: Throwable) {
        failure = ex
        null
    }

    // A stored failure means the block failed, so it is reported; else its result is, null or not
    override fun onPostExecute(result: T?) {
        // The || short-circuits, so onSuccess is never called once a failure is stored.
        if (::failure.isInitialized || onSuccess.invoke(result as T) == null) {
            onError.invoke(failure)
        }
    }
}
