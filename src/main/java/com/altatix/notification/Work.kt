package com.altatix.notification

/** A piece of background work, shown to the user while it runs. */
data class Work(val kind: String, val title: String, val root: String, val link: Link? = null)

/** What a piece of work points at. */
data class Link(val kind: String, val target: String) {
    companion object {
        fun run(runId: String) = Link("run", runId)
    }
}
