package app.profile

import com.altatix.client.response.RunOutputEvent
import com.altatix.process.ProcessSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * Runs processes to their end. A process is ended, with its children, when the coroutine that runs
 * it is cancelled or its timeout passes.
 */
class ProcessRunner {
    /** A finished process; [exitCode] is -1 when its timeout passed. */
    data class Result(val exitCode: Int, val output: String, val errors: String) {
        val ok: Boolean get() = exitCode == 0
    }

    /** Runs [spec] to its end or [timeout], keeping stdout and stderr apart. */
    suspend fun run(spec: ProcessSpec, timeout: Duration): Result = coroutineScope {
        val process = start(spec)
        val output = async(Dispatchers.IO) { process.inputStream.bufferedReader().readText() }
        val errors = async(Dispatchers.IO) { process.errorStream.bufferedReader().readText() }
        val exitCode = waitFor(process, timeout) ?: -1
        Result(exitCode, output.await(), errors.await())
    }

    /** Runs [spec], handing each line of stdout and stderr to [onOutput] as it comes; gives the exit code. */
    suspend fun run(spec: ProcessSpec, onOutput: (RunOutputEvent) -> Unit): Int = coroutineScope {
        val process = start(spec)
        for ((stream, input) in listOf("stdout" to process.inputStream, "stderr" to process.errorStream)) {
            launch(Dispatchers.IO) {
                input.bufferedReader().forEachLine { line -> synchronized(onOutput) { onOutput(RunOutputEvent(stream, line)) } }
            }
        }
        waitFor(process, Duration.INFINITE) ?: -1
    }

    private fun start(spec: ProcessSpec): Process {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.redirectErrorStream)
        spec.workingDirectory?.let { builder.directory(it.toFile()) }
        return builder.start().also { it.outputStream.close() }
    }

    /** The exit code, or null when [timeout] passed; the process is ended unless it exited by itself. */
    private suspend fun waitFor(process: Process, timeout: Duration): Int? {
        var exitCode: Int? = null
        try {
            exitCode = withTimeoutOrNull(timeout) { runInterruptible(Dispatchers.IO) { process.waitFor() } }
        } finally {
            if (exitCode == null) stop(process.toHandle())
        }
        return exitCode
    }

    companion object {
        /** Ends [process] and every process it started. */
        fun stop(process: ProcessHandle) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }
}
