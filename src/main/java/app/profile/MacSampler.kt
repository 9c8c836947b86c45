/*
 * Attaches the macOS sample tool to each process a profiled run starts, except those named in
 * SHELL_NAMES, then merges the per-process text reports into one profile. collectProfile launches
 * a watcher on the run's stats flow that starts one sampler coroutine per newly seen pid, while
 * the calling coroutine drains the run's output flow. When output closes, the watcher is cancelled
 * and the samplers get a bounded wait. readProfile later lists the "<pid>.sample.txt" reports that
 * sampleProcess writes and hands them to MacSampleReader.
 */
package app.profile

import com.altatix.process.ProcessSpec
import com.altatix.profiler.FunctionTotals
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import com.altatix.profiler.nativeprof.MacSampleReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.transformWhile

/**
 * Call-stack profiling for native binaries via the macOS `sample` utility. While the run executes
 * we watch the run's own process list; each new process whose name is not in [SHELL_NAMES] gets its
 * own `sample <pid>` attached, all writing into one per-run directory. After the run, the reports
 * are merged into a profile.
 */
class MacSampler(
    private val processRunner: ProcessRunner,
    private val samplerPath: Path = defaultPath,
) : ProfileCollector {

    /**
     * Re-evaluated on every access, so collectProfile sees the file system as it is when called.
     */
    override val isAvailable: Boolean
        get() = Files.isRegularFile(samplerPath) && Files.isExecutable(samplerPath)

    override val unavailableMessage: String =
        "Native sampling requires macOS /usr/bin/sample (not present on this machine)."

    override val sampler: SamplerKind = SamplerKind.SAMPLE
    override val unit: String = "samples"
    override val runtimeName: String = "native"

    /**
     * Samples every new process of the run until the run's stats report it ended, while the run's
     * output is drained until it closes. Returns the first sampling failure message, if any.
     */
    override suspend fun collectProfile(
        process: ProfiledProcess,
        runId: String,
        outputDir: Path,
        scope: CoroutineScope,
    ): String? {
        if (!isAvailable) return unavailableMessage
        val samplers = mutableListOf<Job>()
        // A pid appears in many stats snapshots, and add returns false after the first, so each
        // pid gets exactly one sampler.
        val seen = ConcurrentHashMap.newKeySet<Long>()
        // Written from concurrently running sampler coroutines, so a concurrent set is used.
        val failures = ConcurrentHashMap.newKeySet<String>()
        val watcher = scope.launch {
            // transformWhile emits the ended snapshot before stopping, so processes listed only in
            // the final stats are still considered.
            process.runStats(runId)
                .transformWhile { stats -> emit(stats); !stats.ended }
                .collect { stats ->
                    for (usage in stats.processes) {
                        // Lowercased because SHELL_NAMES holds lowercase names, so "Bash" is
                        // skipped like "bash".
                        val name = usage.name.lowercase()
                        if (name !in SHELL_NAMES && seen.add(usage.pid)) {
                            val reportPath = outputDir.resolve("${usage.pid}.sample.txt")
                            samplers += scope.launch {
                                sampleProcess(usage.pid, reportPath)?.let { failures += it }
                            }
                        }
                    }
                }
        }
        // Suspends until the output flow emits its closed value, which is itself emitted before
        // collection stops.
        process.runOutputs(runId)
            .transformWhile { value -> emit(value); !value.closed }
            .collect { }
        // The watcher stops once output closes, even if the stats have not yet reported the run
        // ended.
        watcher.cancel()
        // withTimeoutOrNull yields null when joinAll exceeds TIMEOUT, and only then are the
        // remaining samplers cancelled.
        if (withTimeoutOrNull(TIMEOUT) { samplers.joinAll() } == null) {
            samplers.forEach { it.cancel() }
        }
        return failures.firstOrNull()
    }

    private suspend fun sampleProcess(pid: Long, report: Path): String? {
        val diagnostics = mutableListOf<String>()
        val exitCode = processRunner.run(
            spec = ProcessSpec(
                // sample <pid> <duration> <interval> -file <report>
                command = listOf(
                    samplerPath.toString(),
                    pid.toString(),
                    "300",
                    "1",
                    "-file",
                    report.toString(),
                ),
            ),
            onOutput = { event ->
                // Keep at most 16 output lines for the failure message.
                if (diagnostics.size < 16) diagnostics += event.text
            },
        )
        // Success needs both a zero exit code and an existing report file.
        if (exitCode == 0 && Files.isRegularFile(report)) return null
        // The exit code and captured lines go to stderr, while the returned message stays generic.
        System.err.println(
            "Profiler: sample on pid $pid ended with $exitCode: " +
                diagnostics.joinToString(" | "),
        )
        return "macOS sample could not attach to pid $pid " +
            "(it may have exited too quickly or disallow sampling)."
    }

    override suspend fun readProfile(sampleDir: Path, runRoot: Path): ReadProfile? {
        // Listing runs on the IO dispatcher and is interruptible, so cancellation can interrupt
        // it.
        val files = runInterruptible(Dispatchers.IO) {
            if (Files.isDirectory(sampleDir)) {
                sampleDir.listDirectoryEntries()
                    .filter { it.name.endsWith(".sample.txt") }
                    .sortedWith(compareBy { it.name })
            } else {
                emptyList()
            }
        }
        if (files.isEmpty()) return null
        val (tree, functions, processes) = runInterruptible(Dispatchers.IO) {
            MacSampleReader.readFiles(files)
        }
        // An empty result from the reader counts as no profile, just like having no report files.
        if (processes == 0 || tree.total <= 0.0) return null
        // Each key is a triple of name, file and line, and only self totals are available, so
        // total and calls are zero.
        val functionTotals = functions.map { (key, totals) ->
            FunctionTotals(
                name = key.first,
                file = key.second,
                line = key.third,
                self = totals,
                total = 0.0,
                calls = 0L,
            )
        }
        return ReadProfile(tree, functionTotals, processes)
    }

    internal companion object {
        val defaultPath: Path = Path.of("/usr/bin/sample")

        /**
         * Compared against lowercased process names, and processes with these names never get a
         * sampler.
         */
        private val SHELL_NAMES = setOf("sh", "zsh", "bash", "env", "cargo", "make", "cmake", "ctest")
        /**
         * Upper bound on the wait for samplers after the run's output closes.
         */
        private val TIMEOUT = 15.seconds
    }
}
