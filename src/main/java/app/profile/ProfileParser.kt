package app.profile

import com.altatix.client.Json
import com.altatix.profiler.node.SourceMapDecoder
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import tools.jackson.databind.JsonNode

/**
 * Reads speedscope JSON profiles, { shared.frames + profiles }, and sums the time per frame.
 * A file that cannot be read or has no shared.frames is skipped.
 */
object ProfileParser {

    /**
     * A frame is (name, file, line).
     * Returns the total/self tree rooted at the "all" node, and the self time summed per (name, file, line).
     */
    fun collectProfiles(paths: List<Path>): Pair<ProfileNode, Map<Triple<String, String, Int>, Double>> {
        val root = ProfileNode(name = "all", file = "", line = 0)
        val totals = HashMap<Triple<String, String, Int>, Double>()
        for (p in paths) {
            val doc = catching { Json.mapper.readTree(Files.readAllBytes(p)) } ?: continue

            // An error while walking a file drops the rest of that file.
            catching {
                // shared.frames is the shared frame table, an array of {name, file, line}.
                val frames = doc["shared"]?.get("frames")?.takeIf { it.isArray }
                    ?.let { JsonArrays.mapElements(it, this::frameOf) } ?: emptyList()
                // Without a frame table, the file's profiles are ignored.
                if (frames.isNotEmpty()) {
                    val profiles = doc["profiles"]?.takeIf { it.isArray }
                        ?.let { JsonArrays.mapElements(it, this::asNode) } ?: emptyList()

                    for (prof in profiles) {
                        when (stringOrEmpty(prof["type"])) {
                            "sampled" -> addSamples(prof, frames, root, totals)
                            "evented" -> addEvents(prof, frames, root, totals)
                        }
                    }
                }
            }
        }
        return root to totals
    }

    /**
     * Reads V8 `.cpuprofile` files into a tree rooted at "all", the self seconds per (name, file, line)
     * and the count of files that gave samples. Each sample is weighed by its time delta. A frame of a
     * local script with a source map gets its original file and line.
     */
    fun parseNodeCpuProfiles(paths: List<Path>): Triple<ProfileNode, Map<Triple<String, String, Int>, Double>, Int> {
        val root = ProfileNode(name = "all", file = "", line = 0)
        val totals = HashMap<Triple<String, String, Int>, Double>()
        val sourceMaps = HashMap<String, SourceMapDecoder?>()
        var sampled = 0
        for (p in paths) {
            val doc = catching { Json.mapper.readTree(Files.readAllBytes(p)) } ?: continue
            val before = root.total
            catching {
                val nodes = doc["nodes"]?.takeIf { it.isArray }?.let { JsonArrays.mapElements(it, this::asNode) } ?: emptyList()
                // Nodes are frames by position; each child knows its parent's position.
                val positions = nodes.withIndex().associate { (i, n) -> intOrZero(n["id"]) to i }
                val parents = HashMap<Int, Int>()
                nodes.forEachIndexed { i, n ->
                    n["children"]?.let { JsonArrays.mapElements(it, this::optInt) }?.forEach { id -> positions[id]?.let { parents[it] = i } }
                }
                val frames = nodes.map { cpuFrameOf(it["callFrame"], sourceMaps) }
                val samples = doc["samples"]?.let(this::intList) ?: emptyList()
                val deltas = doc["timeDeltas"]?.takeIf { it.isArray }?.let { JsonArrays.mapElements(it, this::optDouble) } ?: emptyList()
                for ((i, id) in samples.withIndex()) {
                    // Deltas are in microseconds.
                    val w = (deltas.getOrNull(i) ?: continue) / 1_000_000
                    if (!w.isFinite() || w <= 0) continue
                    // The parentless "(root)" node is the tree's root, not a frame.
                    val stack = generateSequence(positions[id]) { parents[it] }.filter { it in parents }.toList()
                    addStack(stack.asReversed(), w, frames, root, totals)
                }
            }
            if (root.total > before) sampled++
        }
        return Triple(root, totals, sampled)
    }

    /** A V8 call frame as (name, file, 1-based line), mapped back through the script's source map. */
    private fun cpuFrameOf(frame: JsonNode?, sourceMaps: MutableMap<String, SourceMapDecoder?>): Triple<String, String, Int> {
        val name = stringOrEmpty(frame?.get("functionName"))
        val url = stringOrEmpty(frame?.get("url"))
        val line = intOrZero(frame?.get("lineNumber"))
        val script = catching { if (url.startsWith("file://")) Path.of(URI(url)) else Path.of(url).takeIf { it.isAbsolute } }
        val original = script?.let { sourceMaps.getOrPut(url) { SourceMapDecoder.decodeFile(it) } }
            ?.findOriginal(line, intOrZero(frame?.get("columnNumber")))
        return original?.let { (file, ln) -> Triple(name, file, ln) } ?: Triple(name, url, (line + 1).coerceAtLeast(0))
    }

    /** sampled: each sample is an array of frame indices; a missing weight counts as 1. */
    private fun addSamples(
        prof: JsonNode,
        frames: List<Triple<String, String, Int>>,
        root: ProfileNode,
        totals: MutableMap<Triple<String, String, Int>, Double>,
    ) {
        val samples = prof["samples"]?.takeIf { it.isArray }?.let { JsonArrays.mapElements(it, this::intList) } ?: emptyList()
        val weights = prof["weights"]?.takeIf { it.isArray }?.let { JsonArrays.mapElements(it) { w -> optDouble(w) } } ?: emptyList()
        for (i in samples.indices) {
            // A weight that is present but not a number drops the sample. Samples past the end of
            // the weights array use 1.0.
            val w = if (i < weights.size) weights[i] ?: continue else 1.0   // drops a weight that is not a number
            if (!w.isFinite() || w <= 0) continue                           // drops negative, zero and infinite weights
            addStack(samples[i], w, frames, root, totals)
        }
    }

    /**
     * evented: open (O) and close (C) events ordered by `at`.
     * The time between two consecutive `at` marks is added to the stack that is open.
     */
    private fun addEvents(
        prof: JsonNode,
        frames: List<Triple<String, String, Int>>,
        root: ProfileNode,
        totals: MutableMap<Triple<String, String, Int>, Double>,
    ) {
        val events = prof["events"]?.takeIf { it.isArray }?.let { JsonArrays.mapElements(it, this::asEventNode) } ?: emptyList()
        val stack = ArrayList<Int>()
        var prevAt: Double? = null
        for (node in events) {
            val ty = optString(node["type"]) ?: continue
            // `at` must be present and finite and `frame` must be a number; an event without them is skipped.
            val at = optDouble(node["at"])?.takeIf { it.isFinite() } ?: continue
            val frame = optInt(node["frame"]) ?: continue

            // Adds the time passed up to this `at` to the stack that is open.
            val prev = prevAt
            // Time is credited before this event's open or close is applied, so each gap belongs
            // to the stack as it stood during that gap.
            if (prev != null && at > prev && stack.isNotEmpty()) {
                val dt = at - prev
                if (dt.isFinite() && dt > 0) addStack(stack, dt, frames, root, totals)
            }
            // The mark only moves forward, so an `at` earlier than the last one adds no time and
            // does not pull the mark back. With `at` 5, then 3, then 8, only 8 − 5 = 3 is added.
            prevAt = max(prevAt ?: at, at)   // the mark is the largest seen

            when (ty) {
                "O" -> stack.add(frame)
                "C" -> if (stack.isNotEmpty()) {
                    val last = stack.indexOfLast { it == frame }
                    // A close removes the most recent open of that frame and everything opened
                    // above it. With stack [1, 2, 3], closing 2 leaves [1]. A close for a frame
                    // that is not open changes nothing.
                    if (last >= 0) stack.subList(last, stack.size).clear()      // cut from the last open
                }
            }
        }
    }

    /**
     * addStack(stack, w): root.total += w once if a frame is valid; each frame's total += w;
     * the last frame's self += w, which is also added to totals.
     */
    private fun addStack(
        stack: List<Int>,
        w: Double,
        frames: List<Triple<String, String, Int>>,
        root: ProfileNode,
        totals: MutableMap<Triple<String, String, Int>, Double>,
    ) {
        var node = root
        var rootCounted = false
        for (idx in stack) {
            val fr = frames.getOrNull(idx) ?: continue
            val (rawName, file, ln) = fr
            val name = rawName.ifBlank { "<unknown>" }   // a blank name becomes "<unknown>"
            // Root is counted once per stack, and only when at least one index hits a frame.
            // Out-of-range indices are skipped, and the path continues from the last valid node.
            if (!rootCounted) { root.total += w; rootCounted = true }     // total of the whole trace
            node = node.getOrAddChild(name, file, ln)
            node.total += w
            node.calls = 0
        }
        // A stack with no valid frame adds nothing anywhere.
        if (node !== root) {                                              // self goes to the leaf frame, only when there is one
            node.self += w
            // Totals are keyed by frame rather than tree path, so the same frame under different
            // callers merges. A blank name is keyed as "<unknown>".
            totals.merge(Triple(node.name, node.file, node.line), w, Double::plus)
        }
    }

    // Reads leaf values from a JsonNode.
    private fun optString(node: JsonNode?): String? = if (node != null && node.isString) node.stringValue() else null
    private fun stringOrEmpty(node: JsonNode?): String = optString(node) ?: ""
    private fun optInt(node: JsonNode?): Int? = if (node != null && node.isNumber) node.asInt() else null
    private fun intOrZero(node: JsonNode?): Int = optInt(node) ?: 0
    private fun optDouble(node: JsonNode?): Double? = if (node != null && node.isNumber) node.asDouble() else null

    /** A shared frame is (name, file, line), with a non-negative line. */
    private fun frameOf(n: JsonNode): Triple<String, String, Int> =
        Triple(stringOrEmpty(n["name"]), stringOrEmpty(n["file"]), intOrZero(n["line"]).coerceAtLeast(0))

    /** A stack: an array of frame indices, dropping elements that are not numbers. */
    private fun intList(n: JsonNode): List<Int> =
        if (n.isArray) JsonArrays.mapElements(n) { optInt(it) }.filterNotNull() else emptyList()

    /** A profile or event element, kept as it is; its fields are read later. */
    private fun asNode(n: JsonNode): JsonNode = n
    private fun asEventNode(n: JsonNode): JsonNode = n

    /**
     * Any Throwable becomes null. A failure partway through a file keeps whatever that file had
     * already added to root and totals.
     */
    private fun <T> catching(block: () -> T?): T? = try { block() } catch (_: Throwable) { null }
}
