package app.profile

import java.io.File
import java.nio.file.Path

/**
 * Builds the environment variables used to wire in the profiler's Python hook and
 * recognizes the hook's announcement lines.
 */
class ProfilerEnvironment(private val baseDir: Path) {

    /**
     * The environment variables that turn the profiler on for one process: the Python hook's
     * location prepended to PYTHONPATH, the output directory and the sampler to use.
     */
    fun buildEnvironment(sampler: String, profileDir: Path, pythonPath: String?): Map<String, String> {
        val directory = PythonResourceExtractor.extractPythonScript(baseDir, "sitecustomize.py")
        val existing =
            (pythonPath ?: "")
                .split(File.pathSeparator)
                .filter { it.isNotBlank() }
        // The hook directory goes first so its sitecustomize.py wins; distinct keeps that first
        // copy if PYTHONPATH already lists it.
        val prepended =
            (listOf(directory.toString()) + existing)
                .distinct()
                .joinToString(File.pathSeparator)
        return mapOf(
            "PYTHONPATH" to prepended,
            "WTFCODE_PROFILE_DIR" to profileDir.toString(),
            "WTFCODE_PROFILE_SAMPLER" to sampler,
        )
    }

    /**
     * The pattern is anchored, so only a whole line matches; group 1 holds the pid digits.
     */
    companion object {
        /** Recognizes the hook's announcement line, e.g. "wtfcode profiler: pid 1234". */
        val profileLinePattern: Regex = Regex("^wtfcode profiler: pid (\\d+)$")
    }
}
