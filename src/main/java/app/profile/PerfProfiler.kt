/*
 * Wraps a target command in `perf record` and later turns the recorded data into a profile.
 * `adjustArgs` must run before the command is launched, so that `perf.data` lands in the output
 * directory. `readProfile` runs after the command has finished. It converts every `.data` file
 * with `perf script`, joins the text and passes it to `PerfScriptParser`. `findPerf` searches
 * `PATH` again on each call rather than caching the result.
 */
package app.profile

import com.altatix.process.ProcessSpec
import com.altatix.profiler.FunctionTotals
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Linux-only: records a profile with `perf record`, then converts with `perf script`.
 * Arguments are rearranged to `perf record -g -F 99 -o <dir>/perf.data -- <command>`.
 *
 * @param environment the environment variables used to look up `PATH`.
 */
public class PerfProfiler internal constructor(
  private val runner: ProcessRunner,
  private val environment: Map<String, String> = System.getenv(),
) : ProfileCollector {
  override val sampler: SamplerKind = SamplerKind.PERF
  override val unit: String = "samples"
  override val runtimeName: String = "native"

  override val isAvailable: Boolean
    get() = findPerf() != null

  override val unavailableMessage: String
    get() = "Linux perf is not installed on this machine."

  override fun adjustArgs(args: List<String>, outputDir: Path): List<String> {
    // An empty command is returned unchanged, so perf is never started with nothing after `--`.
    if (args.isEmpty()) return args
    // Without perf, the command runs unprofiled with its original arguments.
    val perf = findPerf() ?: return args
    val dataFile = outputDir.resolve("perf.data").toAbsolutePath().normalize()
    return listOf(
      perf.toString(),
      "record",
      "-g",
      "-F",
      "99",
      "-o",
      dataFile.toString(),
      "--",
    ) + args
  }

  override suspend fun readProfile(captureDir: Path, projectDir: Path): ReadProfile? {
    val perf = findPerf() ?: return null
    // Listing the directory is blocking I/O, so it runs on the IO dispatcher and can be
    // interrupted.
    val dataFiles = runInterruptible(Dispatchers.IO) { listPerfDataFiles(captureDir) }
    if (dataFiles.isEmpty()) return null

    val scriptText = StringBuilder()
    var converted = 0
    dataFiles.forEach { dataFile ->
      val result =
        runner.run(
          ProcessSpec(
            command =
              listOf(
                perf.toString(),
                "script",
                "-i",
                dataFile.toString(),
                "-F",
                "+srcline",
              ),
            workingDirectory = captureDir,
          ),
          timeout = 2.minutes,
        )
      // Failed or blank conversions are skipped and left out of converted.
      if (result.ok && result.output.isNotBlank()) {
        // The extra newline keeps the next file's first header from joining this file's last line.
        scriptText.append(result.output).append('\n')
        converted++
      }
    }
    if (converted == 0) return null
    val parsed = PerfScriptParser.parsePerfScript(scriptText.toString())
    // The root total counts parsed stacks, so zero means no sample was recognised.
    if (parsed.first.total <= 0.0) return null
    // Only self time is known per function, so total is 0.0; processes is the count of converted
    // files.
    return ReadProfile(
      root = parsed.first,
      functions =
        parsed.second.map { (key, self) ->
          FunctionTotals(
            name = key.first,
            file = key.second,
            line = key.third,
            self = self,
            total = 0.0,
            0L,
          )
        },
      processes = converted,
    )
  }

  /** Locates `perf` via the `PATH` environment variable. */
  fun findPerf(): Path? {
    // A missing `PATH` becomes an empty string, which leaves no entries after the blank filter, so
    // the result is null.
    val pathVar = environment["PATH"].orEmpty()
    // Entries that `Path.of` rejects are dropped, and the first executable regular file in `PATH`
    // order wins.
    return pathVar
      .split(File.pathSeparator)
      .filter(String::isNotBlank)
      .mapNotNull { dir -> runCatching { Path.of(dir).resolve("perf") }.getOrNull() }
      .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
  }

  /** Returns the `.data` files in a capture directory, in stable order. */
  private fun listPerfDataFiles(dir: Path): List<Path> =
    if (Files.isDirectory(dir)) {
      // Sorting by file name keeps the conversion and concatenation order stable.
      dir
        .listDirectoryEntries()
        .filter { entry -> entry.name.endsWith(".data") }
        .sortedWith(PathNameComparator())
    } else {
      emptyList()
    }
}
