// Stand-in for Anko's doAsync/doAsyncResult/uiThread: only what the SDK jobs call, written from
// those callers; not the real library.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

// A growing pool: a task may block on the results of tasks it started (BridgePingJob does).
private val executor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler = Handler(Looper.getMainLooper())

/** Receiver of a doAsync block, so uiThread can be called only from inside one. */
class AnkoAsyncContext internal constructor()

/** Runs task on a background thread. */
fun doAsync(task: AnkoAsyncContext.() -> Unit): Future<Unit> {
    return executor.submit<Unit> { AnkoAsyncContext().task() }
}

/** Runs task on a background thread; the Future holds what it returns. */
fun <R> doAsyncResult(task: () -> R): Future<R> {
    return executor.submit<R> { task() }
}

/** Hands f over to the main thread. */
fun AnkoAsyncContext.uiThread(f: () -> Unit) {
    mainHandler.post { f() }
}
