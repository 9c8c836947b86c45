package com.altatix.client.response

/** A profile of one run, from "profiling" through "reading" to "ready" or "failed". */
data class ProfileResponse(
    val id: String,
    val runId: String,
    val name: String,
    val sampler: String,
    val state: String,
    val runtime: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val note: String? = null,
    val root: ProfileFrameResponse? = null,
    val functions: List<ProfileFunctionResponse> = emptyList(),
    /** How many functions were left out of [functions]. */
    val frameCount: Int = 0,
    /** The share of the total that the left-out functions took. */
    val fraction: Double = 0.0,
    val processes: Int = 0,
)

/** The samplers' executables found on this machine, and the samplers usable here. */
data class ProfilerToolsResponse(
    val pySpy: String?,
    val sample: String?,
    val perf: String?,
    val available: List<String>,
)

/** One frame of a profile's call tree; [file] is project-relative, else [url] holds the location. */
data class ProfileFrameResponse(
    val name: String,
    val file: String?,
    val line: Int,
    val url: String?,
    val total: Double,
    val self: Double,
    val calls: Long,
    val children: List<ProfileFrameResponse>,
    val depth: Int,
)

/** One function's totals over the whole profile. */
data class ProfileFunctionResponse(
    val name: String,
    val file: String?,
    val line: Int,
    val url: String?,
    val total: Double,
    val self: Double,
    val calls: Long,
)
