package app.profile

import com.altatix.client.response.RunOutputResponse
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.transformWhile

/**
 * Per-runtime profiler: prepares a run so it writes a profile, and reads that profile back.
 */
interface ProfileCollector {
  val sampler: SamplerKind
  val unit: String

  /** Whether this collector's sampler can run on this machine. */
  val isAvailable: Boolean
    get() = true

  /** Reason shown when the sampler is unavailable. */
  val unavailableMessage: String
    get() = "${sampler.id} is not available on this machine."

  /** Message when no runtime process of the run produced a profile. */
  val noProfileMessage: String
    get() =
      "No $runtimeName process of the run wrote a profile: it ran no matching runtime, or ended " +
        "before the profile could be written."

  /** Name of the profiled runtime. */
  val runtimeName: String

  /** Extra environment variables for the run; none by default. */
  fun extraEnv(outputPath: Path, baseEnv: Map<String, String>): Map<String, String> = emptyMap()

  /** Adapt the user command so the run emits a profile (identity by default). */
  fun adjustArgs(args: List<String>, outputPath: Path): List<String> = args

  /**
   * Collects the profile of [process]'s run and returns its path. The default drains the run's
   * output until it is closed and returns null.
   */
  suspend fun collectProfile(
    process: ProfiledProcess,
    runId: String,
    outputDirectory: Path,
    scope: CoroutineScope,
  ): String? {
    process
      .runOutputs(runId)
      .transformWhile<RunOutputResponse, RunOutputResponse> {
        emit(it)
        !it.closed
      }
      .collect(Discard)
    return null
  }

  /** Parse the profile at [outputPath]; [runRoot] is the folder the run ran in. */
  suspend fun readProfile(outputPath: Path, runRoot: Path): ReadProfile?

  /** Collector that drops every output it receives. */
  private object Discard : FlowCollector<RunOutputResponse> {
    override suspend fun emit(value: RunOutputResponse) = Unit
  }
}
