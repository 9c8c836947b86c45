package app.profile

import com.altatix.process.ProcessSpec
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Sampler that attaches py-spy to a running program and records a speedscope profile.
 *
 * A missing or unusable py-spy is not an error — [findPySpy] returns null. A failed
 * recording is reported as a message by [recordProfile] rather than thrown.
 *
 * @param env environment used to read PATH
 * @param home home directory used for further search locations
 * @param osName OS name used to pick the executable name
 */
class PySpyLocator(
    private val runner: ProcessRunner,
    private val env: Map<String, String> = System.getenv(),
    private val home: Path = Path.of(System.getProperty("user.home")),
    private val osName: String = System.getProperty("os.name", ""),
) {

    /** The py-spy executable if one is installed, otherwise null. */
    fun findPySpy(): Path? {
        val windows = osName.startsWith("Windows", ignoreCase = true)
        val binaryName = if (windows) "py-spy.exe" else "py-spy"
        // A missing PATH yields no directories; blank entries are dropped and entries that do not
        // form a valid path are skipped rather than thrown.
        val pathDirs =
            (env["PATH"] ?: "")
                .split(File.pathSeparator)
                .filter { it.isNotBlank() }
                .mapNotNull { runCatching { Path.of(it) }.getOrNull() }
        // PATH directories are searched before the extra locations, and the lazy sequence stops at
        // the first regular, executable file, so an earlier match always wins.
        return (pathDirs + ExecutableFinder.extraSearchDirs(home, env))
            .asSequence()
            .map { it.resolve(binaryName) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    /**
     * Attaches py-spy to [pid] and records a speedscope profile written to [output].
     *
     * Returns null on success, otherwise a short reason for the failure.
     */
    suspend fun recordProfile(
        executable: Path,
        pid: Long,
        output: Path,
    ): String? {
        val outputLines = ArrayList<String>()
        val spec =
            ProcessSpec(
                command =
                listOf(
                    executable.toString(),
                    "record",
                    "--pid",
                    pid.toString(),
                    "--format",
                    "speedscope",
                    "--output",
                    output.toString(),
                    "--nonblocking",
                ),
                redirectErrorStream = true,
            )
        // Only the first 20 lines are kept for the log; later lines are still read but discarded.
        val exitCode =
            runner.run(spec) { line ->
                if (outputLines.size < 20) outputLines.add(line.text)
            }
        // Success needs both exit code 0 and the output file, so a clean exit that wrote nothing
        // still counts as failure.
        if (exitCode == 0 && Files.isRegularFile(output)) return null

        // The collected output goes to stderr; the caller only gets a fixed message.
        System.err.println("Profiler: py-spy on pid $pid ended with $exitCode: ${outputLines.joinToString(" | ")}")

        return "py-spy could not sample the program (on macOS it has to run as root to read another program)."
    }
}
