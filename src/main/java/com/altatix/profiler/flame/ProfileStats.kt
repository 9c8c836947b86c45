package com.altatix.profiler.flame

/** Caller-keyed function statistics, as pstats gives them. */
data class ProfileStats(val total: Double, val functions: List<StatsFunction>)

data class StatsFunction(
    val file: String,
    val line: Int,
    val name: String,
    val calls: Long,
    val own: Double,
    val cumulative: Double,
    val callers: List<StatsCall>,
)

/** One call edge into a function; [caller] is an index into [ProfileStats.functions]. */
data class StatsCall(val caller: Int, val calls: Long, val cumulative: Double)
