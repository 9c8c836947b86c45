package app.profile

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.ProcessUsage
import com.altatix.client.response.RunConfigResponse
import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStatsResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import tools.jackson.module.kotlin.readValue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.jvm.optionals.getOrNull
import kotlin.streams.asSequence

/**
 * The local run manager: starts the open folder's saved runs, read from its `runs.json`, and unsaved
 * runs as real processes, and follows their output and live processes.
 *
 * @param folderProvider the open folder, or null when none is
 */
class ProfiledProcess(private val folderProvider: () -> Path?) {
    private class Run(val process: Process) {
        /** Every piece of output from the start, so a collector that comes late sees it all. */
        val outputs = MutableSharedFlow<RunOutputResponse>(replay = Int.MAX_VALUE)

        @Volatile
        var closed = false
    }

    private val runs = ConcurrentHashMap<String, Run>()

    /** The saved runs of [folder]; empty without a folder or a `runs.json` in it. */
    fun listRunConfigs(folder: Path?): List<RunConfigResponse> {
        val file = folder?.resolve("runs.json")?.takeIf { Files.isRegularFile(it) } ?: return emptyList()
        return Json.mapper.readValue(Files.readAllBytes(file))
    }

    /** Starts the open folder's saved run [configId] with [env] added to its environment. */
    fun runConfig(configId: String, env: Map<String, String>): RunResponse {
        val folder = folderProvider()
        val config = listRunConfigs(folder).firstOrNull { it.id == configId }
            ?: throw RunException(404, "There is no saved run '$configId'.")
        return start(folder!!, configId, config.definition, env)
    }

    /** Starts [request], which is saved nowhere, in [folder] as the run [runId]. */
    fun startRun(folder: Path, runId: String, request: RunConfigurationRequest): RunResponse =
        start(folder, runId, request, emptyMap())

    /** Each piece of the run's stdout and stderr in order, then one value that is [RunOutputResponse.closed]. */
    fun runOutputs(runId: String): Flow<RunOutputResponse> = runs.getValue(runId).outputs

    /** The run's live processes about twice a second, ending with one value that is [RunStatsResponse.ended]. */
    fun runStats(runId: String): Flow<RunStatsResponse> = flow {
        val process = runs.getValue(runId).process.toHandle()
        do {
            val ended = !process.isAlive
            val live = (sequenceOf(process) + process.descendants().asSequence()).filter { it.isAlive }
            emit(RunStatsResponse(live.map { ProcessUsage(it.pid(), executableName(it)) }.toList(), ended))
            if (!ended) delay(500)
        } while (!ended)
    }

    @Synchronized
    private fun start(folder: Path, runId: String, request: RunConfigurationRequest, env: Map<String, String>): RunResponse {
        if (runs[runId]?.closed == false) throw RunException(409, "The run '$runId' is still going.")
        val launch = request.launch
        val command = if (launch.mode == "shell") {
            listOf("sh", "-c", launch.command.orEmpty())
        } else {
            listOfNotNull(launch.executable) + launch.args
        }
        val builder = ProcessBuilder(command).directory(folder.toFile())
        builder.environment().putAll(request.env + env)
        val run = Run(builder.start().also { it.outputStream.close() })
        runs[runId] = run
        val readers = listOf("stdout" to run.process.inputStream, "stderr" to run.process.errorStream).map { (stream, input) ->
            thread(isDaemon = true) {
                input.reader().use { reader ->
                    val buffer = CharArray(8192)
                    while (true) {
                        val count = reader.read(buffer)
                        if (count < 0) break
                        run.outputs.tryEmit(RunOutputResponse(listOf(RunOutputEvent(stream, String(buffer, 0, count)))))
                    }
                }
            }
        }
        thread(isDaemon = true) {
            readers.forEach { it.join() }
            run.process.waitFor()
            run.closed = true
            run.outputs.tryEmit(RunOutputResponse(emptyList(), closed = true))
        }
        return RunResponse(runId, request.label, folder.toString())
    }

    private fun executableName(process: ProcessHandle): String =
        process.info().command().getOrNull()?.substringAfterLast('/') ?: ""
}
