package app.profile

import com.altatix.client.Json
import com.altatix.profiler.FunctionTotals
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * [ProfileCollector] for Python programs, profiled with cProfile.
 *
 * @param root directory the profiling scripts are unpacked into
 * @param runner runs the bundled pstats reader
 */
class PythonProfiler(
    private val root: Path,
    runner: ProcessRunner,
) : ProfileCollector {
    private val envBuilder = ProfilerEnvironment(baseDir = root)
    private val pstatsReader = PstatsReader(runner = runner, root = root)

    override val sampler: SamplerKind = SamplerKind.CPROFILE

    override val unit: String = "seconds"

    override val runtimeName: String = "Python"

    /** Environment additions for the launch, built from the sampler id and any existing `PYTHONPATH`. */
    override fun extraEnv(
        path: Path,
        env: Map<String, String>,
    ): Map<String, String> = envBuilder.buildEnvironment(sampler.id, path, env["PYTHONPATH"])

    /**
     * Aggregates the cProfile `.prof` files in [dir] into one profile. Each `.prof` is paired with
     * the `.json` of the same name beside it, which records the interpreter that wrote it. Only the
     * profiles of the first recorded interpreter that is executable are read; the profile is
     * withheld when there are no `.prof` files or no such interpreter.
     */
    override suspend fun readProfile(
        dir: Path,
        runRoot: Path,
    ): ReadProfile? {
        val profiles = runInterruptible(Dispatchers.IO) { listProfiles(dir) }.filter { it.name.endsWith(".prof") }
        if (profiles.isEmpty()) return null

        val paired = runInterruptible(Dispatchers.IO) { profiles.pairWithJsonFiles() }
        val interpreter =
            paired
                .firstNotNullOfOrNull { (_, meta) ->
                    meta.get("executable")
                        ?.asString()
                        ?.takeIf { it.isNotBlank() && runCatching { Files.isExecutable(Path.of(it)) }.getOrDefault(false) }
                } ?: return null
        val bootstrap =
            paired.firstNotNullOfOrNull { (_, meta) ->
                meta.get("bootstrap")?.asString()
            }
        val readable = paired.filter { (_, meta) -> meta["executable"]?.asString() == interpreter }.map { (profile, _) -> profile }

        val stats = pstatsReader.runPstats(interpreter, readable, bootstrap)
        val tree = FlameTreeBuilder().buildTree(stats)
        val functions = stats.functions.map { FunctionTotals(it.name, it.file, it.line, it.own, it.cumulative, it.calls) }
        return ReadProfile(tree, functions, readable.size, true, extraProcessesNote(paired.size - readable.size))
    }

    /**
     * Note on the processes left out of the profile because they ran another interpreter;
     * null when there are none.
     */
    private fun extraProcessesNote(missing: Int): String? =
        when {
            missing <= 0 -> null
            missing == 1 -> "1 more process ran another Python and is not in this profile."
            else -> "$missing more processes ran another Python and are not in this profile."
        }

    companion object {
        /** Entries of [dir] sorted by file name; empty when [dir] is not a directory. */
        private fun listProfiles(dir: Path): List<Path> = if (Files.isDirectory(dir)) dir.listDirectoryEntries().sortedWith(PathNameComparator()) else emptyList()

        /**
         * Each profile paired with the JSON file of the same name beside it. Profiles whose JSON
         * is missing or unreadable are dropped.
         */
        private fun List<Path>.pairWithJsonFiles(): List<Pair<Path, JsonNode>> =
            mapNotNull { profile ->
                val meta = profile.resolveSibling("${profile.name.removeSuffix(".prof")}.json")
                if (!Files.isRegularFile(meta)) return@mapNotNull null
                runCatching { profile to Json.mapper.readTree(Files.readAllBytes(meta)) }.getOrNull()
            }
    }
}
