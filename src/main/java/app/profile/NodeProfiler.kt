package app.profile

import com.altatix.profiler.FunctionTotals
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Node.js: profiles via the V8 sampler. The child gets NODE_OPTIONS with
 * --cpu-prof and a --cpu-prof-dir, and after the run every .cpuprofile
 * Node wrote into that directory is read and summarized.
 */
class NodeProfiler : ProfileCollector {

    override val runtimeName = "Node"
    override val sampler = SamplerKind.V8
    override val unit = "seconds"

    /**
     * Appends the CPU profiling flags to any non-blank NODE_OPTIONS
     * already present in the environment.
     */
    override fun extraEnv(outputDir: Path, baseEnv: Map<String, String>): Map<String, String> {
        // Absolute and normalized, so the flag still names the output directory whatever working
        // directory the child starts in.
        val dir = outputDir.toAbsolutePath().normalize()
        val ours = "--cpu-prof --cpu-prof-dir=$dir"
        // A blank NODE_OPTIONS counts as absent, so the value never gains a leading space.
        val base = baseEnv["NODE_OPTIONS"]?.takeIf { it.isNotBlank() }
        return mapOf("NODE_OPTIONS" to if (base == null) ours else "$base $ours")
    }

    override suspend fun readProfile(outputDir: Path, runRoot: Path): ReadProfile? {
        val files = runInterruptible(Dispatchers.IO) {
            // A missing directory gives an empty list and so a null result rather than an
            // exception.
            if (!Files.isDirectory(outputDir)) {
                emptyList()
            } else {
                // Sorted by name so the files are parsed in the same order on every run.
                outputDir.listDirectoryEntries()
                    .filter { it.name.endsWith(".cpuprofile") }
                    .sortedBy { it.name }
            }
        }
        if (files.isEmpty()) return null
        val (root, byFunction, processes) = runInterruptible(Dispatchers.IO) {
            ProfileParser.parseNodeCpuProfiles(files)
        }
        if (processes == 0 || root.total <= 0.0) return null
        val rows = byFunction.map { (key, selfSum) ->
            FunctionTotals(key.first, key.second, key.third, selfSum, 0.0, 0L)
        }
        return ReadProfile(root, rows, processes)
    }
}
