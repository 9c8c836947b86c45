package com.altatix.profiler.node

import com.altatix.client.Json
import app.profile.JsonArrays
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * Minimal source-map (v3) decoder, enough to map generated `line:col` locations back to original sources by
 * decoding the VLQ segment stream of the map's `mappings` field.
 */
class SourceMapDecoder private constructor(
    private val sources: List<String>,
    // Segments per generated line (index = generated line, 0-based).
    private val lines: List<List<Segment>>,
) {
    private data class Segment(
        val genCol: Int,
        val sourceIndex: Int,
        val origLine: Int,
    )

    /**
     * The original `"source-file" to line` for a 0-based-line / 0-based-column generated location. Returns null when
     * no segment or source matches.
     */
    fun findOriginal(zeroBasedLine: Int, zeroBasedCol: Int): Pair<String, Int>? {
        val lineSegs = lines.getOrNull(zeroBasedLine) ?: return null
        if (lineSegs.isEmpty()) return null
        // Largest segment with genCol <= col.
        var lo = 0
        var hi = lineSegs.size - 1
        var best = -1
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflowed Int.
            val mid = (lo + hi) ushr 1
            // The binary search assumes a line's segments ascend by genCol, the order in which the
            // stream appends them.
            if (lineSegs[mid].genCol <= zeroBasedCol) {
                best = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        /**
         * A column left of the line's first segment still maps to that first segment rather than
         * returning null; only an empty or missing line yields null.
         */
        val seg = lineSegs.getOrNull(if (best >= 0) best else 0) ?: return null
        val source = sources.getOrNull(seg.sourceIndex) ?: return null
        return source to (seg.origLine + 1) // original line, 1-based
    }

    companion object {
        private val base64Lookup = IntArray(128) { -1 }.also { m ->
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".forEachIndexed { i, c ->
                m[c.code] = i
            }
        }

        private val sourceMappingUrlRegex = Regex("""//#\s*sourceMappingURL=(\S+)""")

        /**
         * Parse an inline (`data:` base64) or file-referenced source map for the bundle at [bundlePath]. Returns
         * null if there is no source map or it cannot be read or parsed.
         */
        fun decodeFile(bundlePath: Path): SourceMapDecoder? {
            if (!Files.isRegularFile(bundlePath)) return null
            val text = runCatching { Files.readString(bundlePath) }.getOrNull() ?: return null
            // The search starts at the line of the last sourceMappingURL, so an inline map of any
            // length is found.
            val tail = text.substring(text.lastIndexOf('\n', text.lastIndexOf("sourceMappingURL=")) + 1)
            // If several comments match, the last one wins.
            val url = sourceMappingUrlRegex.findAll(tail).lastOrNull()?.groupValues?.get(1) ?: return null
            val parent = bundlePath.toAbsolutePath().normalize().parent ?: return null

            val bytes = when {
                url.startsWith("data:application/json;") && "base64," in url -> {
                    runCatching { Base64.getDecoder().decode(url.substringAfter("base64,")) }.getOrNull() ?: return null
                }
                else -> {
                    val mapPath = parent.resolve(url).normalize()
                    if (!Files.isRegularFile(mapPath)) return null
                    runCatching { Files.readAllBytes(mapPath) }.getOrNull() ?: return null
                }
            }
            return decode(bytes, parent)
        }

        fun decode(json: ByteArray, bundleDir: Path): SourceMapDecoder? = runCatching {
            val root = Json.mapper.readTree(json)
            val sourceRoot = root.get("sourceRoot")?.asString().orEmpty()
            val sources = root.get("sources")?.let { srcs ->
                JsonArrays.mapElements(srcs) { resolveSource(sourceRoot, bundleDir, it) }
            } ?: emptyList()
            val segmentsText = root.get("mappings")?.asString().orEmpty()
            SourceMapDecoder(sources, parseMappings(segmentsText))
        }.getOrNull()

        /** Decode the VLQ `mappings` string into per-line segment lists. */
        private fun parseMappings(mappings: String): List<List<Segment>> {
            val lines = ArrayList<List<Segment>>()
            var genLine = ArrayList<Segment>()
            // Deltas are cumulative across the whole file for source/line/column; genCol resets each line.
            var genCol = 0
            var sourceIdx = 0
            var origLine = 0
            var origCol = 0
            var i = 0
            val n = mappings.length
            while (i < n) {
                when (mappings[i]) {
                    ';' -> {
                        lines.add(genLine)
                        genLine = ArrayList()
                        genCol = 0
                        i++
                    }
                    ',' -> i++
                    else -> {
                        // Decode the VLQ fields of one segment up to the next , or ;, keeping the first 5.
                        val fields = IntArray(5)
                        var count = 0
                        while (i < n && mappings[i] != ',' && mappings[i] != ';') {
                            val (value, next) = decodeVlq(mappings, i)
                            // decodeVlq returns start unchanged on a non-base64 character, so the
                            // index must advance here or the loop would never end.
                            if (next == i) { i++; break } // malformed char, stop on this segment
                            if (count < fields.size) fields[count] = value
                            count++
                            i = next
                        }
                        if (count >= 1) genCol += fields[0]
                        // Only segments with at least four fields carry a source location;
                        // one-field segments still move genCol so later deltas stay aligned.
                        if (count >= 4) {
                            sourceIdx += fields[1]
                            origLine += fields[2]
                            // origCol is never stored but must still accumulate, because every
                            // later segment's column delta is relative to it.
                            origCol += fields[3]
                            genLine.add(Segment(genCol, sourceIdx, origLine))
                        }
                    }
                }
            }
            // The last line has no trailing ';', so "AAAA;AACA" gives two lines, one per ';' plus
            // one.
            lines.add(genLine)
            return lines
        }

        /** Decode one base64-VLQ integer starting at [start]; returns (value, indexAfter). */
        private fun decodeVlq(s: String, start: Int): Pair<Int, Int> {
            var result = 0
            var shift = 0
            var i = start
            while (i < s.length) {
                val c = s[i]
                // Characters outside ASCII would index past the 128-entry table, so they count as
                // invalid.
                val digit = if (c.code < 128) base64Lookup[c.code] else -1
                if (digit < 0) break
                i++
                result = result or ((digit and 31) shl shift)
                shift += 5
                if (digit and 32 == 0) break // no continuation bit
            }
            // The sign sits in the lowest bit: 'C' (2) decodes to +1, 'D' (3) to -1, and "gB" (0
            // with continuation, then 1 shl 5) to +16.
            val negative = result and 1 == 1
            val mag = result ushr 1
            return (if (negative) -mag else mag) to i
        }

        /** Resolve a source entry (joined with `sourceRoot`) to an absolute, normalized path string. */
        private fun resolveSource(sourceRoot: String, bundleDir: Path, node: JsonNode): String {
            // sourceRoot is joined by plain concatenation, so any separator must already be part
            // of it.
            val raw = sourceRoot + node.asString()
            val pathOrNull = runCatching { Path.of(raw) }.getOrNull()
            return if (pathOrNull != null && pathOrNull.isAbsolute) pathOrNull.normalize().toString()
            else bundleDir.resolve(raw).normalize().toString()
        }
    }
}
