package app.profile

import com.altatix.profiler.FunctionTotals
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.transformWhile

/**
 * py-spy sampler integration.
 *
 * Watches the run's stdout/stderr for announced process ids, starts a py-spy
 * recording for each new pid into `{pid}.speedscope.json`, and later aggregates
 * the recorded speedscope files into per-function self times.
 *
 * @property sampler the sampler kind, always py-spy.
 * @property unit the sample-count unit label used in profile descriptors.
 * @property runtimeName the runtime name carried on the profile descriptor.
 */
class PySpyProfiler(
    private val workDir: Path,
    private val runner: PySpyLocator,
) : ProfileCollector {

    private val env = ProfilerEnvironment(workDir)

    override val sampler: SamplerKind = SamplerKind.PY_SPY

    override val unit: String = "samples"

    override val runtimeName: String = "Python"

    override val isAvailable: Boolean
        get() = runner.findPySpy() != null

    override val unavailableMessage: String = "py-spy is not installed on this machine."

    override fun extraEnv(outputDir: Path, baseEnv: Map<String, String>): Map<String, String> =
        env.buildEnvironment(sampler.id, outputDir, baseEnv["PYTHONPATH"])

    /**
     * Follows the run's output and starts a py-spy recording for every new pid
     * announced on stdout or stderr, then waits up to 30 seconds for the
     * recordings and cancels those still running.
     *
     * @param process is the running workload to attach to.
     * @param runId identifies the run whose output is streamed.
     * @param outputDir is the directory the speedscope files are written to.
     * @param scope is the coroutine scope for launching per-pid recordings.
     * @return the unavailability message when py-spy is missing, otherwise the
     *   first error reported by a recording, or `null` when there was none.
     */
    override suspend fun collectProfile(
        process: ProfiledProcess,
        runId: String,
        outputDir: Path,
        scope: CoroutineScope,
    ): String? {
        val pySpyPath = runner.findPySpy() ?: return unavailableMessage

        val recordingJobs = mutableListOf<Job>()
        // These sets are shared with the launched recordings, which may run on other threads.
        val seenPids = ConcurrentHashMap.newKeySet<Long>()
        val launchErrors = ConcurrentHashMap.newKeySet<String>()
        val lineBuffer = StringBuilder()

        process.runOutputs(runId).transformWhile { chunk ->
            emit(chunk)
            // transformWhile emits the chunk before testing it, so the closing chunk's events are
            // still scanned before collection stops.
            !chunk.closed
        }.collect { chunk ->
            chunk.events
                .filter { it.stream == "stderr" || it.stream == "stdout" }
                .forEach { event ->
                    lineBuffer.append(event.text)
                    // Text arrives in arbitrary pieces, so a line can span several events; only
                    // complete lines are matched, and the rest waits in the buffer.
                    while (true) {
                        val newlineIndex = lineBuffer.indexOf('\n')
                        if (newlineIndex < 0) break
                        handleLine(
                            pySpyPath = pySpyPath,
                            line = lineBuffer.substring(0, newlineIndex),
                            outputDir = outputDir,
                            seenPids = seenPids,
                            launchErrors = launchErrors,
                            recordingJobs = recordingJobs,
                            scope = scope,
                        )
                        // Drops the handled line together with its newline, so the next indexOf
                        // finds the following line.
                        lineBuffer.delete(0, newlineIndex + 1)
                    }
                }
        }

        // Output that ends without a trailing newline would otherwise never be checked for a pid.
        if (lineBuffer.isNotEmpty()) {
            handleLine(
                pySpyPath = pySpyPath,
                line = lineBuffer.toString(),
                outputDir = outputDir,
                seenPids = seenPids,
                launchErrors = launchErrors,
                recordingJobs = recordingJobs,
                scope = scope,
            )
        }

        // joinAll yields Unit, so null here means the 30 seconds ran out; only then are the
        // unfinished recordings cancelled.
        withTimeoutOrNull(TIMEOUT) { recordingJobs.joinAll() } ?: recordingJobs.forEach { it.cancel() }

        // The set has no insertion order, so with several errors any one of them may be returned.
        return launchErrors.firstOrNull()
    }

    private fun handleLine(
        pySpyPath: Path,
        line: String,
        outputDir: Path,
        seenPids: MutableSet<Long>,
        launchErrors: MutableSet<String>,
        recordingJobs: MutableList<Job>,
        scope: CoroutineScope,
    ) {
        // Strips a carriage return so CRLF output matches the same pattern as LF output.
        val match = ProfilerEnvironment.profileLinePattern.find(line.trimEnd('\r')) ?: return
        // A non-numeric or overflowing pid group is ignored rather than failing the stream.
        val recordedPid = match.groupValues[1].toLongOrNull() ?: return
        // add returns false for a pid already seen, so a pid announced repeatedly or on both
        // streams gets one recording only.
        if (!seenPids.add(recordedPid)) return

        recordingJobs += scope.launch {
            val outputPath = outputDir.resolve("$recordedPid.speedscope.json")
            val error = runner.recordProfile(
                executable = pySpyPath,
                pid = recordedPid,
                output = outputPath,
            )
            if (error != null) launchErrors += error
        }
    }

    /**
     * Reads the speedscope files from [outputDir], sorted by name, and delegates
     * the parse to the shared [ProfileParser].
     *
     * @return the aggregated profile, or `null` when there are no speedscope files
     *   or the total is not positive.
     */
    override suspend fun readProfile(outputDir: Path, runDir: Path): ReadProfile? {
        val files = runInterruptible(Dispatchers.IO) {
            if (Files.isDirectory(outputDir)) {
                outputDir.listDirectoryEntries()
                    .filter { it.name.endsWith(".speedscope.json") }
                    .sortedBy { it.name }
            } else {
                emptyList()
            }
        }
        if (files.isEmpty()) return null

        val (root, selfTimes) = runInterruptible(Dispatchers.IO) {
            ProfileParser.collectProfiles(files)
        }

        if (root.total <= 0.0) return null

        // Only self time is filled; total and calls stay zero.
        val functions = selfTimes.map { (key, self) ->
            FunctionTotals(
                name = key.first,
                file = key.second,
                line = key.third,
                self = self,
                total = 0.0,
                calls = 0,
            )
        }
        return ReadProfile(root = root, functions = functions, processes = files.size)
    }

    companion object {
        private val TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
    }
}
