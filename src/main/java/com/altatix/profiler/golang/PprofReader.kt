/*
 * Decodes pprof protobuf profiles, plain or gzip-compressed, with a small hand-written wire
 * reader, and folds their samples into one call tree plus a self-time map keyed by leaf frame.
 * parseFiles reads each path and gunzips it when the first two bytes are the gzip magic. It then
 * hands the bytes to addProfile, which calls parseProfile to build a RawProfile of sample,
 * location, function and string tables. addProfile then walks each sample's frames root-first
 * through framesOf. The tree and map are shared by all files, so totals add up across profiles,
 * and a failing file only lowers the loaded count.
 */
package com.altatix.profiler.golang

import app.profile.ProfileNode
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

// Reads pprof profiles (plain or gzipped) and merges them into a single call tree,
// plus a map of self time per leaf frame.
object PprofReader {

    /**
     * typeIdx and unitIdx index into the profile string table and stay 0 when absent from the
     * message.
     */
    data class ValueType(val typeIdx: Int, val unitIdx: Int)
    /**
     * locationIds are leaf-first; values line up by position with RawProfile.sampleTypes.
     */
    data class Sample(val locationIds: List<Long>, val values: List<Long>)
    data class Location(val id: Long, val lines: List<Line>)
    data class Line(val functionId: Long, val line: Int)
    /**
     * nameIdx and fileIdx index into strings; startLine is used when a Line carries no positive
     * line number.
     */
    data class Function(val id: Long, val nameIdx: Int, val fileIdx: Int, val startLine: Int)

    data class RawProfile(
        val sampleTypes: List<ValueType>,
        val samples: List<Sample>,
        val locations: Map<Long, Location>,
        val functions: Map<Long, Function>,
        val strings: List<String>,
    ) {
        // pprof stores stacks leaf-first; return root-first so the tree builder
        // can just follow the path.
        fun framesOf(sample: Sample): List<Triple<String, String, Int>> {
            // Example: locationIds [3, 7] where location 7 holds lines [a, b] yields b, a, then
            // location 3's frames in reverse.
            val out = ArrayList<Triple<String, String, Int>>()
            for (locId in sample.locationIds.asReversed()) {
                // Unknown location or function ids are dropped, so a sample keeps whatever frames
                // still resolve.
                val loc = locations[locId] ?: continue
                for (line in loc.lines.asReversed()) {
                    val fn = functions[line.functionId] ?: continue
                    // An out-of-range or empty name index yields "<unknown>", and a missing file
                    // becomes an empty string.
                    val name = strings.getOrNull(fn.nameIdx)?.takeIf { it.isNotEmpty() } ?: "<unknown>"
                    val file = strings.getOrNull(fn.fileIdx) ?: ""
                    // A non-positive line falls back to the function's start line, which may
                    // itself be 0.
                    val ln = if (line.line > 0) line.line else fn.startLine
                    out += Triple(name, file, ln)
                }
            }
            return out
        }
    }

    /**
     * Returns the tree, the self-time map and the number of files that contributed at least one
     * sample; unreadable, empty, bad-gzip or throwing files are skipped and not counted.
     */
    fun parseFiles(paths: List<Path>): Triple<ProfileNode, Map<Triple<String, String, Int>, Double>, Int> {
        val tree = ProfileNode("all", "", 0)
        val selfMap = HashMap<Triple<String, String, Int>, Double>()
        var loaded = 0
        for (p in paths) {
            val raw = runCatching { Files.readAllBytes(p) }.getOrNull() ?: continue
            if (raw.isEmpty()) continue
            // 0x1f 0x8b is the gzip magic; anything else is treated as raw protobuf.
            val bytes: ByteArray = if (raw.size >= 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()) {
                runCatching { GZIPInputStream(ByteArrayInputStream(raw)).use { it.readBytes() } }
                    .getOrNull() ?: continue
            } else {
                raw
            }
            // Any exception in parsing or merging is caught and counts as not loaded.
            if (runCatching { addProfile(bytes, tree, selfMap) }.getOrDefault(false)) loaded++
        }
        return Triple(tree, selfMap, loaded)
    }

    /**
     * Top-level fields read: 1 sample_type, 2 sample, 4 location, 5 function, 6 string_table;
     * others are skipped by wire type. Returns null when there are no samples.
     */
    fun parseProfile(bytes: ByteArray): RawProfile? {
        val sampleTypes = ArrayList<ValueType>()
        val samples = ArrayList<Sample>()
        val locations = HashMap<Long, Location>()
        val functions = HashMap<Long, Function>()
        val strings = ArrayList<String>()

        val r = ProtoReader(bytes)
        while (r.hasMore()) {
            // A tag is field number << 3 | wire type; e.g. 0x12 gives field 2, wire 2
            // (length-delimited).
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 2 -> sampleTypes.add(parseValueType(r.readSubMessage()))
                field == 2 && wire == 2 -> samples.add(parseSample(r.readSubMessage()))
                field == 4 && wire == 2 -> {
                    // With duplicate ids, the later location or function replaces the earlier one.
                    val loc = parseLocation(r.readSubMessage()); locations[loc.id] = loc
                }
                field == 5 && wire == 2 -> {
                    val fn = parseFunction(r.readSubMessage()); functions[fn.id] = fn
                }
                // Strings are appended in encounter order, so the list index matches the
                // string-table index the other messages refer to.
                field == 6 && wire == 2 -> strings.add(r.readString())
                else -> r.skipField(wire)
            }
        }
        if (samples.isEmpty()) return null
        return RawProfile(sampleTypes, samples, locations, functions, strings)
    }

    // Sums the self time recorded for the same frame.
    private val SumMerger: (Double, Double) -> Double = { a, b -> a + b }

    private fun addProfile(
        bytes: ByteArray,
        tree: ProfileNode,
        selfMap: MutableMap<Triple<String, String, Int>, Double>,
    ): Boolean {
        // Example: sample types [samples/count, cpu/nanoseconds] give cpuIdx 1 and scale 1e-9;
        // with no nanoseconds unit the last type is used, and an empty list gives 0.
        val raw = parseProfile(bytes) ?: return false
        val sampleTypes = raw.sampleTypes
        val samples = raw.samples
        val strings = raw.strings

        // Prefer value index whose unit is literally "nanoseconds" — that's the
        // on-CPU time signal. Fall back to the last sampleType when none matches
        // (covers "goroutine" / "count" / etc.).
        val cpuIdx = sampleTypes.indexOfFirst { vt ->
            strings.getOrNull(vt.unitIdx) == "nanoseconds"
        }.takeIf { it >= 0 } ?: (sampleTypes.size - 1).coerceAtLeast(0)
        // For a fallback unit such as "count", scale stays 1.0, so the tree holds raw values, not
        // seconds.
        val isNs = strings.getOrNull(sampleTypes.getOrNull(cpuIdx)?.unitIdx ?: -1) == "nanoseconds"
        val scale = if (isNs) 1e-9 else 1.0

        var any = false
        for (s in samples) {
            // If the sample lacks the chosen index, its first value is used, then 0.
            val value = (s.values.getOrNull(cpuIdx) ?: s.values.firstOrNull() ?: 0L)
            // Zero or negative values, and samples with no resolvable frames, are skipped so they
            // never create nodes or add to totals.
            if (value <= 0) continue
            val valueSeconds = value * scale
            val frames = raw.framesOf(s).takeIf { it.isNotEmpty() } ?: continue
            any = true
            // Each node on the path, root included, gets the value in total; only the final node
            // gets self. E.g. 2,000,000 ns adds 0.002 to every node's total.
            tree.total += valueSeconds
            var cur = tree
            for ((name, file, line) in frames) {
                cur = cur.getOrAddChild(name, file, line)
                cur.total += valueSeconds
            }
            // Self time goes to the leaf, and the key uses the node's name, file and line, so
            // identical leaves from different branches or files sum to one selfMap entry.
            if (cur !== tree) {
                cur.self += valueSeconds
                val key = Triple(cur.name, cur.file, cur.line)
                selfMap.merge(key, valueSeconds, SumMerger)
            }
        }
        return any
    }

    private fun parseValueType(r: ProtoReader): ValueType {
        var typeIdx = 0
        var unitIdx = 0
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 0 -> typeIdx = r.readVarint().toInt()
                field == 2 && wire == 0 -> unitIdx = r.readVarint().toInt()
                else -> r.skipField(wire)
            }
        }
        return ValueType(typeIdx, unitIdx)
    }

    /**
     * Repeated fields are accepted both unpacked (wire 0) and packed (wire 2), as protobuf allows
     * either.
     */
    private fun parseSample(r: ProtoReader): Sample {
        val locationIds = ArrayList<Long>()
        val values = ArrayList<Long>()
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 0 -> locationIds.add(r.readVarint())
                field == 1 && wire == 2 -> r.readPackedVarints(locationIds)
                field == 2 && wire == 0 -> values.add(r.readVarint())
                field == 2 && wire == 2 -> r.readPackedVarints(values)
                else -> r.skipField(wire)
            }
        }
        return Sample(locationIds, values)
    }

    /**
     * Field 1 is the id and field 4 holds Line submessages; other Location fields are skipped.
     */
    private fun parseLocation(r: ProtoReader): Location {
        var id = 0L
        val lines = ArrayList<Line>()
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 0 -> id = r.readVarint()
                field == 4 && wire == 2 -> lines.add(parseLine(r.readSubMessage()))
                else -> r.skipField(wire)
            }
        }
        return Location(id, lines)
    }

    /**
     * Field 1 is the function id and field 2 the line number.
     */
    private fun parseLine(r: ProtoReader): Line {
        var fid = 0L
        var ln = 0
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 0 -> fid = r.readVarint()
                field == 2 && wire == 0 -> ln = r.readVarint().toInt()
                else -> r.skipField(wire)
            }
        }
        return Line(fid, ln)
    }

    /**
     * Fields 1 id, 2 name, 4 filename and 5 start_line are read; field 3 and others are skipped.
     */
    private fun parseFunction(r: ProtoReader): Function {
        var id = 0L
        var nIdx = 0
        var fIdx = 0
        var startLine = 0
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 0 -> id = r.readVarint()
                field == 2 && wire == 0 -> nIdx = r.readVarint().toInt()
                field == 4 && wire == 0 -> fIdx = r.readVarint().toInt()
                field == 5 && wire == 0 -> startLine = r.readVarint().toInt()
                else -> r.skipField(wire)
            }
        }
        return Function(id, nIdx, fIdx, startLine)
    }

    // Minimal protobuf reader for the wire types pprof uses.
    // Messages are nested via length prefixes, so each sub-reader is
    // bounded; a malformed length can't run past the parent buffer.
    private class ProtoReader(
        private val buf: ByteArray,
        private var pos: Int = 0,
        private val limit: Int = buf.size,
    ) {
        /**
         * limit bounds sub-readers that share the same buffer with their parent.
         */
        fun hasMore(): Boolean = pos < limit

        /**
         * Base-128 little-endian: each byte adds its low 7 bits at the current shift, and a set
         * high bit means more follow. E.g. 0x96 0x01 gives 0x16 + (1 << 7) = 150. Truncated input
         * returns the partial value.
         */
        fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (pos < limit && shift < 64) {
                val b = buf[pos++]
                result = result or ((b.toLong() and 0x7f) shl shift)
                if ((b.toInt() and 0x80) == 0) break
                shift += 7
            }
            return result
        }

        /**
         * Clamps a length to the range 0 to remaining bytes, so negative or oversized lengths
         * truncate instead of throwing.
         */
        private fun clampEnd(requested: Long): Int {
            val avail = (limit - pos).toLong()
            val take = requested.coerceAtLeast(0).coerceAtMost(avail).toInt()
            return pos + take
        }

        /**
         * The sub-reader covers [pos, end) of the same buffer, and the parent moves past that
         * range at once.
         */
        fun readSubMessage(): ProtoReader {
            val end = clampEnd(readVarint())
            val sub = ProtoReader(buf, pos, end)
            pos = end
            return sub
        }

        fun readString(): String {
            val end = clampEnd(readVarint())
            // Malformed UTF-8 is replaced by the String constructor rather than raising an error.
            val s = String(buf, pos, end - pos, Charsets.UTF_8)
            pos = end
            return s
        }

        /**
         * A packed field is one length-delimited run of varints.
         */
        fun readPackedVarints(target: MutableList<Long>) {
            val sub = readSubMessage()
            while (sub.hasMore()) target.add(sub.readVarint())
        }

        /**
         * Wire type 1 is fixed 64-bit and 5 fixed 32-bit; group or unknown wire types jump to
         * limit, which ends the current message.
         */
        fun skipField(wireType: Int) {
            when (wireType) {
                0 -> readVarint()
                1 -> pos = clampEnd(8)
                2 -> { val end = clampEnd(readVarint()); pos = end }
                5 -> pos = clampEnd(4)
                else -> pos = limit
            }
        }
    }
}
