/*
 * Sets up and reads Java Flight Recorder profiles for JVM targets. extraEnv adds a JFR startup
 * flag to JAVA_TOOL_OPTIONS so each JVM writes a recording into the given directory on exit.
 * readProfile later lists those .jfr files and hands them to JfrProfileReader, so both calls need
 * the same directory.
 */
package app.profile

import com.altatix.profiler.FunctionTotals
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** [ProfileCollector] for JVM targets profiled with Java Flight Recorder. */
class JfrProfiler : ProfileCollector {
    override val sampler = SamplerKind.JFR
    override val unit: String = "samples"
    override val runtimeName = "JVM"

    override fun extraEnv(dir: Path, existing: Map<String, String>): Map<String, String> {
        // %p puts the process id in each file name, so several JVMs write separate recordings.
        val opts = "-XX:StartFlightRecording=" +
                "filename=${dir.resolve("jvm-%p.jfr").toAbsolutePath().normalize()}," +
                "dumponexit=true,settings=profile"
        // Blank options count as absent; otherwise "-Xmx1g" becomes "-Xmx1g
        // -XX:StartFlightRecording=...".
        val prev = existing["JAVA_TOOL_OPTIONS"]?.takeIf { it.isNotBlank() }
        return mapOf("JAVA_TOOL_OPTIONS" to (if (prev != null) "$prev $opts" else opts))
    }

    override suspend fun readProfile(dir: Path, workDir: Path): ReadProfile? {
        // Blocking file access runs on the IO dispatcher and is interrupted if the coroutine is
        // cancelled.
        val files = runInterruptible(Dispatchers.IO) { listRecordings(dir) }
        if (files.isEmpty()) return null
        val (tree, selfTimes, processes) = runInterruptible(Dispatchers.IO) { parseRecordings(files) }
        // Recordings with no processes or a non-positive tree total yield no profile.
        if (processes == 0 || tree.total <= 0.0) return null
        // Only self time is filled in; the remaining totals are zero.
        val functions = selfTimes.map { (key, self) ->
            FunctionTotals(key.first, key.second, key.third, self, 0.0, 0L)
        }
        return ReadProfile(tree, functions, processes)
    }

    private fun listRecordings(dir: Path): List<Path> =
        if (Files.isDirectory(dir)) {
            // Sorting by name keeps the parse order stable; a missing directory gives an empty
            // list.
            dir.listDirectoryEntries().filter { it.name.endsWith(".jfr") }.sortedWith(NameComparator())
        } else emptyList()

    private fun parseRecordings(files: List<Path>) =
        JfrProfileReader.readProfiles(files)
}
