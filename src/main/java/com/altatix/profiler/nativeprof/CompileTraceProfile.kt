package com.altatix.profiler.nativeprof

/** What a folder of compiler time traces says about where compile time goes, in milliseconds. */
data class CompileTraceProfile(
    val unitCount: Int,
    val totalMs: Double,
    val units: List<CompileUnitCost>,
    val headers: List<HeaderCompileCost>,
    val templates: List<TemplateCompileCost>,
)

data class CompileUnitCost(val unit: String, val totalMs: Double, val frontendMs: Double, val backendMs: Double)

data class HeaderCompileCost(
    val header: String,
    val totalMs: Double,
    val averageMs: Double,
    val count: Int,
    val units: List<String>,
)

data class TemplateCompileCost(val name: String, val totalMs: Double, val count: Int)
