package app.profile

import com.altatix.notification.Work

/** Reports the progress of background work to the user. */
fun interface TaskTracker {
    fun begin(work: Work): Task

    /** A piece of work that has begun; it ends with one of [complete] or [fail]. */
    interface Task {
        fun complete(message: String)

        fun fail(message: String)
    }

    companion object {
        /** A tracker that reports nothing. */
        val noop = TaskTracker {
            object : Task {
                override fun complete(message: String) = Unit

                override fun fail(message: String) = Unit
            }
        }
    }
}
