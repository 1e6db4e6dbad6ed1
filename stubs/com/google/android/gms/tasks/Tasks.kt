// Stands in for Google Play services' Task and Tasks (play-services-tasks, not on Maven Central):
// a pending result, and the blocking wait for it that the app calls off the main thread.
package com.google.android.gms.tasks

import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class Task<T> internal constructor(internal val result: CompletableFuture<T>)

object Tasks {
    /** The task's result; ExecutionException when it failed, TimeoutException when it is late. */
    @JvmStatic
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main application thread" }
        return task.result.get(timeout, unit)
    }
}
