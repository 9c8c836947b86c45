package com.altatix.profiler

/** One function's self and total time and its call count, as a sampler measured them. */
data class FunctionTotals(
    val name: String,
    val file: String,
    val line: Int,
    val self: Double,
    val total: Double,
    val calls: Long,
)
