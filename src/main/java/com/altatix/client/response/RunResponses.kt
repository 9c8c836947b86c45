package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A started run and the folder it runs in. */
data class RunResponse(val id: String, val name: String, val root: String)

/** Pieces of a run's output in the order they came; [closed] once the run has ended. */
data class RunOutputResponse(val events: List<RunOutputEvent>, val closed: Boolean = false)

/** One piece of text from the [stream] "stdout" or "stderr". */
data class RunOutputEvent(val stream: String, val text: String)

/** The live processes of a run; [ended] once it has ended. */
data class RunStatsResponse(val processes: List<ProcessUsage>, val ended: Boolean = false)

data class ProcessUsage(val pid: Long, val name: String)

/** A run saved in the folder's `runs.json`. */
data class RunConfigResponse(val id: String, val definition: RunConfigurationRequest)
