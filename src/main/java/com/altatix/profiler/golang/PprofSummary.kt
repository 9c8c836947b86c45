package com.altatix.profiler.golang

/** A pprof profile collapsed to its hottest functions in the [selectedType] sample type. */
data class PprofSummary(
    val sampleTypes: List<PprofSampleType>,
    val selectedType: String,
    val unit: String,
    val totalSamples: Double,
    val hotspots: List<PprofHotspot>,
)

/** A sample type of the profile and its total over all samples. */
data class PprofSampleType(val type: String, val unit: String, val total: Double)

data class PprofHotspot(
    val function: String,
    val file: String,
    val line: Int,
    val self: Double,
    val cum: Double,
    val selfPct: Double,
    val cumPct: Double,
)
