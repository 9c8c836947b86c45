package app.profile

import com.altatix.client.Json
import com.altatix.process.ProcessSpec
import com.altatix.profiler.flame.ProfileStats
import com.altatix.profiler.flame.StatsCall
import com.altatix.profiler.flame.StatsFunction
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/**
 * Reads a set of `.prof` files (cProfile pstats) into the stats shape the flame-tree
 * builder consumes.
 *
 * @property runner runs the bundled pstats reader
 * @property root directory the profiling scripts are unpacked into
 */
class PstatsReader(
    private val runner: ProcessRunner,
    private val root: Path,
) {
    /**
     * Runs the bundled `read_pstats.py` with [python] on [files], passing `--skip` [skip] when
     * given, and parses what it prints.
     *
     * @throws ProfileException 422 when the script fails or its output cannot be parsed
     */
    suspend fun runPstats(
        python: String,
        files: List<Path>,
        skip: String?,
    ): ProfileStats {
        val scriptDir = PythonResourceExtractor.extractPythonScript(root, "read_pstats.py")
        val script = scriptDir.resolve("read_pstats.py")
        val cmd = listOf(python, "-I", script.toString()) + listOfNotNull(skip?.let { "--skip" }, skip) + files.map { it.toString() }
        val result = runner.run(ProcessSpec(cmd, root), timeout = 2.minutes)
        if (!result.ok) {
            System.err.println(
                "Profiler: pstats could not read ${files.size} file(s) with $python " +
                    "(exit ${result.exitCode}): ${result.errors.lines().lastOrNull { it.isNotBlank() }}",
            )
            throw ProfileException(422, "The program's Python could not read its profile.")
        }
        return try {
            parseStats(result.output)
        } catch (e: Exception) {
            // Log the cause, then fail with the same hint as a nonzero exit.
            System.err.println(
                "Profiler: pstats' output for ${files.size} file(s) was not readable: " +
                    "${e::class.simpleName}: ${e.message}",
            )
            throw ProfileException(422, "The program's Python could not read its profile.")
        }
    }

    /**
     * Parses the stats JSON the script printed: `total` and `functions`, each function with
     * `file`, `line`, `name`, `nc`, `tt`, `ct` and its `callers` arrays.
     */
    private fun parseStats(text: String): ProfileStats {
        val root = Json.mapper.readTree(text)
        require(root.isObject) { "not an object" }
        val functions = root["functions"]?.let { arr -> JsonArrays.mapElements(arr) { parseFunction(it) } } ?: emptyList()
        return ProfileStats(total = root["total"]?.asDouble() ?: 0.0, functions = functions)
    }

    private fun parseFunction(node: JsonNode): StatsFunction =
        StatsFunction(
            file = node["file"]?.asString() ?: "",
            line = node["line"]?.asInt() ?: 0,
            name = node["name"]?.asString() ?: "",
            calls = node["nc"]?.asLong() ?: 0L,
            own = node["tt"]?.asDouble() ?: 0.0,
            cumulative = node["ct"]?.asDouble() ?: 0.0,
            callers =
                node["callers"]?.let { callers ->
                    JsonArrays.mapElements(callers) { caller ->
                        StatsCall(
                            caller = caller[0].asInt(),
                            calls = caller[1].asLong(),
                            cumulative = caller[4].asDouble(),
                        )
                    }
                } ?: emptyList(),
        )
}
