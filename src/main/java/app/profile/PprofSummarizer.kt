package app.profile

import com.altatix.profiler.golang.PprofHotspot
import com.altatix.profiler.golang.PprofReader
import com.altatix.profiler.golang.PprofSampleType
import com.altatix.profiler.golang.PprofSummary
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/**
 * Parses a gzipped or raw pprof profile in-process and collapses it to the top-N
 * self/cum hotspots.
 */
object PprofSummarizer {

    /** Sample types tried in this order when none is requested or the requested one is absent. */
    private val PREFERRED_TYPES = listOf("cpu", "inuse_space", "alloc_space", "delay", "contentions")

    /** Returns a summary or null when the file is missing/unreadable/not a profile. */
    fun summarizeFile(path: Path, sampleType: String? = null, limit: Int = 50): PprofSummary? {
        val bytes = runCatching { Files.readAllBytes(path) }.getOrNull() ?: return null
        return summarize(bytes, sampleType, limit)
    }

    fun summarize(raw: ByteArray, sampleType: String?, limit: Int): PprofSummary? {
        if (raw.isEmpty()) return null
        val data = runCatching {
            // Gzip-compressed input is inflated; a raw protobuf passes through untouched.
            if (raw.size >= 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()) {
                GZIPInputStream(raw.inputStream()).use { it.readBytes() }
            } else raw
        }.getOrNull() ?: return null

        val parsed = PprofReader.parseProfile(data) ?: return null
        // A profile with no samples is treated the same as an unreadable one.
        if (parsed.samples.isEmpty()) return null

        val types = parsed.sampleTypes.mapIndexed { i, st ->
            val type = parsed.strings.getOrNull(st.typeIdx)?.takeIf { it.isNotEmpty() } ?: "value_$i"
            val unit = parsed.strings.getOrNull(st.unitIdx)?.takeIf { it.isNotEmpty() } ?: "count"
            // Missing or negative values add zero, so a type's total is never negative. For
            // example, 2_500_000_000 nanoseconds is reported as 2.5 seconds.
            val total = parsed.samples.sumOf { s -> s.values.getOrElse(i) { 0L }.coerceAtLeast(0) }
            PprofSampleType(type, unitName(unit), total * unitScale(unit))
        }

        val idx = pickSampleIndex(types, sampleType)
        // A placeholder covers profiles that declare no sample types.
        val chosen = types.getOrElse(idx) { PprofSampleType("samples", "count", 0.0) }
        // The scale comes from the raw unit string because chosen.unit has already been renamed to
        // "seconds" and would give a scale of 1.
        val unitRaw = parsed.sampleTypes.getOrNull(idx)?.unitIdx?.let { parsed.strings.getOrNull(it) } ?: ""
        val scale = unitScale(unitRaw)

        val self = HashMap<Triple<String, String, Int>, Double>()
        val cum = HashMap<Triple<String, String, Int>, Double>()
        var total = 0.0

        for (s in parsed.samples) {
            // When no sample types are declared, idx is 0 and each sample's first value is used.
            val v = s.values.getOrNull(idx) ?: s.values.firstOrNull() ?: 0L
            // Zero and negative values count toward neither the total nor any hotspot.
            if (v <= 0) continue
            val w = v * scale
            val frames = parsed.framesOf(s)
            if (frames.isEmpty()) continue
            total += w
            self.merge(frames.last(), w, Double::plus)    // leaf = self
            // Each distinct frame gets a sample's weight only once, so cum never exceeds total and
            // cumPct stays at or below 100 even under recursion.
            frames.distinct().forEach { cum.merge(it, w, Double::plus) } // count recursion once
        }

        // Hotspots exist only when total is positive, so 1.0 just avoids dividing by zero.
        val denom = if (total > 0) total else 1.0
        // At least one hotspot is kept even when limit is zero or negative.
        val hotspots = cum.map { (key, cv) ->
            val sv = self[key] ?: 0.0
            PprofHotspot(
                function = key.first,
                file = key.second,
                line = key.third,
                self = sv,
                cum = cv,
                selfPct = sv / denom * 100.0,
                cumPct = cv / denom * 100.0,
            )
        }.sortedWith(
            compareByDescending<PprofHotspot> { it.self }
                .thenByDescending { it.cum }
                .thenBy { it.function },
        ).take(limit.coerceAtLeast(1))

        return PprofSummary(
            sampleTypes = types,
            selectedType = chosen.type,
            unit = chosen.unit,
            totalSamples = total,
            hotspots = hotspots,
        )
    }

    /** Honour an explicitly requested sample type, else pick the first preferred one present. */
    private fun pickSampleIndex(types: List<PprofSampleType>, requested: String?): Int {
        if (types.isEmpty()) return 0
        if (!requested.isNullOrBlank()) {
            val r = requested.trim()
            val hit = types.indexOfFirst { it.type.equals(r, ignoreCase = true) }
            if (hit >= 0) return hit
        }
        for (pref in PREFERRED_TYPES) {
            val hit = types.indexOfFirst { it.type.equals(pref, ignoreCase = true) }
            if (hit >= 0) return hit
        }
        return (types.size - 1).coerceAtLeast(0) // fall back to the last sample type
    }

    /** Nanosecond values are scaled to seconds; other units stay as they are. */
    private fun unitScale(unit: String): Double = when (unit) {
        "nanoseconds" -> 1e-9
        else          -> 1.0
    }

    /** After normalising nanoseconds to seconds, report the unit as "seconds". */
    private fun unitName(unit: String): String = if (unit == "nanoseconds") "seconds" else unit
}
