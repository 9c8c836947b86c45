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
    override fun extraEnv(sessionDir: Path, liveEnv: Map<String, String>): Map<String, String> {
        // Absolute and normalized, so the flag still names the session directory whatever working
        // directory the child starts in.
        val dir = sessionDir.toAbsolutePath().normalize()
        val ours = "--cpu-prof --cpu-prof-dir=$dir"
        // A blank NODE_OPTIONS counts as absent, so the value never gains a leading space.
        val base = liveEnv["NODE_OPTIONS"]?.takeIf { it.isNotBlank() }
        return mapOf("NODE_OPTIONS" to if (base == null) ours else "$base $ours")
    }

    override suspend fun readProfile(liveDir: Path, sessionDir: Path): ReadProfile? {
        val files = runInterruptible(Dispatchers.IO) {
            // A missing directory gives an empty list and so a null result rather than an
            // exception.
            if (!Files.isDirectory(liveDir)) {
                emptyList()
            } else {
                // Sorted by name so the files are parsed in the same order on every run.
                liveDir.listDirectoryEntries()
                    .filter { it.name.endsWith(".cpuprofile") }
                    .sortedBy { it.name }
            }
        }
        if (files.isEmpty()) return null
        val (total, byFunction, missed) = runInterruptible(Dispatchers.IO) {
            ProfileParser.parseNodeCpuProfiles(files)
        }
        if (missed == 0 || total.total <= 0.0) return null
        val rows = byFunction.map { (key, selfSum) ->
            FunctionTotals(key.first, key.second, key.third, selfSum, 0.0, 0L)
        }
        return ReadProfile(total, rows, missed)
    }

    companion object
}
