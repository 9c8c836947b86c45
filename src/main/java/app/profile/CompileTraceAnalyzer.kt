/*
 * Turns compiler trace JSON files into a CompileTraceProfile with per-file compile times,
 * per-header costs and per-template costs. profileDirectory picks candidate files and passes them
 * to profileFiles. profileFiles reads each file's complete events, sums phase times for that file,
 * and adds to maps that are keyed by header path or template detail and shared across all files.
 * displayPath makes every unit and header name relative to the optional project root.
 */
package app.profile

import com.altatix.client.Json
import com.altatix.profiler.nativeprof.CompileTraceProfile
import com.altatix.profiler.nativeprof.CompileUnitCost
import com.altatix.profiler.nativeprof.HeaderCompileCost
import com.altatix.profiler.nativeprof.TemplateCompileCost
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.roundToLong

object CompileTraceAnalyzer {
    fun profileDirectory(dir: Path, projectRoot: Path? = null, limit: Int = 500): CompileTraceProfile {
        // A missing directory gives an empty profile rather than an exception.
        if (!Files.isDirectory(dir)) return CompileTraceProfile(0, 0.0, emptyList(), emptyList(), emptyList())
        // Walks at most six levels deep, and the limit caps the number of files kept after
        // filtering, in whatever order the walk yields them.
        val files = Files.walk(dir, 6).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .filter { it.fileName.toString().let { n -> n.endsWith(".json") && n != "compile_commands.json" && !n.startsWith("cache-") } }
                .limit(limit.toLong())
                .toList()
        }
        return profileFiles(files, projectRoot)
    }

    fun profileFiles(files: List<Path>, projectRoot: Path?): CompileTraceProfile {
        val units = ArrayList<CompileUnitCost>()
        val headerDurations = LinkedHashMap<String, Double>()
        val headerCounts = LinkedHashMap<String, Int>()
        val headerUnits = LinkedHashMap<String, MutableSet<String>>()
        val templateDurations = LinkedHashMap<String, Double>()
        val templateCounts = LinkedHashMap<String, Int>()
        val absoluteRoot = projectRoot?.toAbsolutePath()?.normalize()

        for (file in files) {
            // A file that cannot be read or parsed is skipped silently, and so is one without a
            // traceEvents array.
            val root = runCatching { Files.newBufferedReader(file).use { Json.mapper.readTree(it) } }.getOrNull() ?: continue
            val events = root["traceEvents"]?.takeIf { it.isArray } ?: continue
            val unit = displayPath(file, absoluteRoot)
            var executeMicros = 0L
            var frontendMicros = 0L
            var backendMicros = 0L
            var foundPhase = false
            for (event in events) {
                // Only complete events of phase "X" are counted, because only they carry a
                // duration.
                if (event["ph"]?.asString() != "X") continue
                val name = event["name"]?.asString() ?: continue
                val duration = event["dur"]?.asLong() ?: continue
                // Durations are in microseconds, and zero or negative ones are dropped.
                if (duration <= 0L) continue
                val detail = event["args"]?.get("detail")?.asString()?.trim().orEmpty()
                when (name) {
                    "ExecuteCompiler" -> {
                        // Takes the maximum, so a repeated ExecuteCompiler event counts once, at
                        // its longest.
                        executeMicros = maxOf(executeMicros, duration)
                        foundPhase = true
                    }
                    "Frontend" -> {
                        frontendMicros += duration
                    }
                    "Backend", "CodeGen Function" -> {
                        if (name == "Backend") backendMicros += duration
                    }
                    "Source" -> {
                        if (detail.isNotEmpty()) {
                            val headerName = displayPath(Path.of(detail), absoluteRoot)
                            // Converts to milliseconds, so 2500 µs adds 2.5 to the header's total.
                            headerDurations.merge(headerName, duration / 1_000.0, Double::plus)
                            headerCounts.merge(headerName, 1, Int::plus)
                            // A set, so a header seen many times in one file lists that file once.
                            headerUnits.getOrPut(headerName) { linkedSetOf() }.add(unit)
                        }
                    }
                    in templatePhaseNames -> {
                        if (detail.isNotEmpty()) {
                            templateDurations.merge(detail, duration / 1_000.0, Double::plus)
                            templateCounts.merge(detail, 1, Int::plus)
                        }
                    }
                }
            }
            // A file with no phase data adds no unit entry, but its header and template events
            // stay counted.
            if (!foundPhase && frontendMicros == 0L && backendMicros == 0L) continue
            // Falls back to frontend plus backend, so 3000 + 1500 µs gives 4.5 ms.
            val total = executeMicros.takeIf { it > 0L } ?: frontendMicros + backendMicros
            units += CompileUnitCost(unit, (total / 1_000.0).round(), (frontendMicros / 1_000.0).round(), (backendMicros / 1_000.0).round())
        }
        val headers = headerDurations.map { (name, total) ->
            val count = headerCounts[name] ?: 1
            // The average is total over count, so 9.0 ms over 4 hits rounds to 2.3, and at most 20
            // files are listed.
            HeaderCompileCost(name, total.round(), (total / count).round(), count, headerUnits[name].orEmpty().take(20))
        }.sortedWith(compareByDescending<HeaderCompileCost> { it.totalMs }).take(100)
        val templates = templateDurations.map { (name, total) ->
            TemplateCompileCost(name, total.round(), templateCounts[name] ?: 1)
        }.sortedByDescending { it.totalMs }.take(100)
        val sortedUnits = units.sortedByDescending { it.totalMs }
        // The count and the summed time cover every unit, while the list keeps only the 100
        // slowest.
        return CompileTraceProfile(
            sortedUnits.size,
            sortedUnits.sumOf { it.totalMs }.round(),
            sortedUnits.take(100),
            headers,
            templates,
        )
    }

    // Path relative to the root when it lies below it, always with forward slashes.
    private fun displayPath(path: Path, root: Path?): String {
        // Without a root, the path is kept as given apart from its separators.
        if (root == null) return path.toString().replace('\\', '/')
        val absolute = path.toAbsolutePath().normalize()
        return when {
            // Path.startsWith compares whole name elements, so a sibling folder that shares a
            // prefix does not match.
            absolute.startsWith(root) -> root.relativize(absolute).toString(
            ).replace('\\', '/')
            else -> path.toString().replace('\\', '/')
        }
    }

    private val templatePhaseNames = setOf("InstantiateClass", "InstantiateFunction", "ParseTemplate")

    /**
     * Keeps one decimal, and roundToLong sends ties upward, so 2.25 becomes 2.3.
     */
    private fun Double.round(): Double = (this * 10.0).roundToLong() / 10.0
}
