// Stand-in for the Play services Task that ML Kit's process() returns (not served here): a
// result that is already known when the task is handed back, so listeners run when added.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(private val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (exception == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // The listener runs on the caller's thread before this returns; real Play services tasks
        // post listeners to the main thread.
        listener.onComplete(this)
        return this
    }
}
