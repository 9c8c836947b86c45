package com.altatix.profiler

/** The samplers a profile can run under; [AUTO] picks one from the command. */
enum class SamplerKind(val id: String) {
    AUTO("auto"),
    CPROFILE("cprofile"),
    PY_SPY("py-spy"),
    JFR("jfr"),
    V8("v8"),
    PPROF("pprof"),
    SAMPLE("sample"),
    PERF("perf"),
    ;

    companion object {
        /** Every sampler that runs by itself, that is all but [AUTO]. */
        val CONCRETE: List<SamplerKind> = entries.filter { it != AUTO }

        fun fromId(id: String): SamplerKind? = entries.firstOrNull { it.id == id }
    }
}
