package app.profile

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.ProfileResponse
import com.altatix.client.response.ProfilerToolsResponse
import com.altatix.client.response.RunResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.profiler.SamplerKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** Starts runs under a profiler and keeps the results for the session. */
class ProfileService(
    private val client: ProfiledProcess,
    /** The open folder, or null when none is. */
    private val folderProvider: () -> Path?,
    /** State dir that holds each run's profile output dir. */
    private val stateDir: Path,
    private val processRunner: ProcessRunner,
    /** Where a profile collection reports its progress. */
    private val tracker: TaskTracker = TaskTracker.noop,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable, ProfileRepository {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pySpyLocator = PySpyLocator(processRunner)
    private val sampleProbe = MacSampler(processRunner)
    private val perfProbe = PerfProfiler(processRunner)
    // The collectors, keyed by the sampler each one implements.
    private val samplers = listOf(
        PythonProfiler(stateDir, processRunner),
        PySpyProfiler(stateDir, pySpyLocator),
        JfrProfiler(),
        NodeProfiler(),
        PprofSampler(),
        sampleProbe,
        perfProbe,
    ).associateBy { it.sampler }
    private val profiles = ConcurrentHashMap<String, ProfileResponse>()
    private val lock = Any()
    private val events = kotlinx.coroutines.flow.MutableSharedFlow<ProfileResponse>(
        extraBufferCapacity = 64,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST,
    )

    /** Each state change of any profile, in order. */
    override fun observeProfiles(): kotlinx.coroutines.flow.Flow<ProfileResponse> =
        events.asSharedFlow()

    // runInterruptible lets cancellation interrupt the blocking tool lookup.
    override suspend fun getProfilerTools(): ProfilerToolsResponse =
        runInterruptible(Dispatchers.IO) { toolsResponse() }

    override suspend fun fetchProfile(configId: String, sampler: String): ProfileResponse {
        // The sampler is checked before anything is started.
        val collector = resolveSampler(configId, sampler)
        // The folder and env are made before the run starts, because the run must see the
        // collector's variables. Only those extras are passed here, while the exec run of
        // updateProfile starts from the full process environment.
        val (dir, env) = prepareRun(collector, emptyMap())
        val run = try {
            client.runConfig(configId, env)
        } catch (e: RunException) {
            // The profile folder is removed before rethrowing, so a run that never started leaves
            // no folder behind.
            cleanupRun(dir)
            // A 409 from the client is replaced by a message saying that the run must be stopped
            // first.
            if (e.code == 409) {
                throw ProfileException(
                    409,
                    "Stop it first: Profile starts it again under the profiler.",
                )
            }
            throw e
        } catch (e: Exception) {
            cleanupRun(dir)
            throw e
        }
        return startProfile(run, dir, collector)
    }

    override suspend fun updateProfile(
        label: String,
        command: List<String>,
        type: String,
        sampler: String,
    ): ProfileResponse {
        val folder = folderProvider() ?: throw ProfileException(
            409,
            "Open a folder to profile its tests.",
        )
        // An empty command is rejected here, since the program is taken from the first element of
        // the adjusted command.
        if (command.isEmpty()) throw ProfileException(400, "There is no command to profile.")
        // The sampler is checked before anything is started.
        val collector = createSampler(command, sampler)
        val (dir, env) = prepareRun(collector, System.getenv())
        val profiled = collector.adjustArgs(command, dir)
        val request = RunConfigurationRequest(
            label = "Profile $label",
            launch = RunLaunch(mode = "exec", executable = profiled.first(), args = profiled.drop(1)),
            type = type,
            env = env,
        )
        val run = try {
            client.startRun(folder, "profile:${UUID.randomUUID()}", request)
        } catch (e: Exception) {
            // The folder is removed on any start failure, as it is for a saved run.
            cleanupRun(dir)
            throw e
        }
        return startProfile(run, dir, collector)
    }

    // The newest profile comes first.
    override fun getProfiles(): List<ProfileResponse> =
        profiles.values.sortedByDescending { it.startedAt }

    override fun getProfile(id: String): ProfileResponse =
        profiles[id] ?: throw ProfileException(404, "That profile is no longer kept.")

    /** Picks the sampler a profile of [runId] will use before anything starts. */
    private suspend fun resolveSampler(runId: String, sampler: String): ProfileCollector {
        val requested = SamplerKind.fromId(sampler) ?: throw ProfileException(
            400,
            "Unknown sampler '$sampler'. Supported: ${SamplerKind.entries.joinToString { it.id }}.",
        )
        if (requested != SamplerKind.AUTO) return samplerFor(requested)
        // Auto picks from the saved run's definition; a run that is not found falls back to cProfile.
        val config = client.listRunConfigs(folderProvider()).firstOrNull { it.id == runId }
        val concrete = if (config != null) {
            SamplerResolver.resolveSampler(config.definition, preferredSampler())
        } else {
            SamplerKind.CPROFILE
        }
        return samplerFor(concrete)
    }

    /** Picks the sampler an edited test run uses, from the command it profiles. */
    private fun createSampler(command: List<String>, sampler: String): ProfileCollector {
        val requested = SamplerKind.fromId(sampler) ?: throw ProfileException(
            400,
            "Unknown sampler '$sampler'. Supported: ${SamplerKind.entries.joinToString { it.id }}.",
        )
        val concrete = if (requested != SamplerKind.AUTO) {
            requested
        } else {
            SamplerResolver.resolveSampler(null, command, preferredSampler())
        }
        return samplerFor(concrete)
    }

    /** The native sampler the host has, used when the runtime has no own profiler. */
    private fun preferredSampler(): SamplerKind? = when {
        // When both native samplers are present, sample wins over perf.
        sampleProbe.isAvailable -> SamplerKind.SAMPLE
        perfProbe.isAvailable -> SamplerKind.PERF
        else -> null
    }

    /** The collector a concrete sampler runs with, or a clear reason it cannot. */
    private fun samplerFor(kind: SamplerKind): ProfileCollector {
        val collector = samplers[kind]
            ?: throw ProfileException(400, "Unsupported sampler '${kind.id}'.")
        // An unavailable collector is rejected with its own message, before any folder or run
        // exists.
        if (!collector.isAvailable) throw ProfileException(400, collector.unavailableMessage)
        return collector
    }

    /** Makes the run's profile folder and builds its environment, off the calling thread. */
    private suspend fun prepareRun(
        collector: ProfileCollector,
        env: Map<String, String>,
    ): Pair<Path, Map<String, String>> = runInterruptible(Dispatchers.IO) {
        val dir = Files.createDirectories(stateDir.resolve("runs").resolve(UUID.randomUUID().toString()))
        try {
            dir to collector.extraEnv(dir, env)
        } catch (e: Exception) {
            // A collector that fails to build its env leaves no empty folder behind.
            deleteTree(dir)
            throw e
        }
    }

    private fun toolsResponse(): ProfilerToolsResponse = ProfilerToolsResponse(
        pySpy = pySpyLocator.findPySpy()?.toString(),
        sample = if (sampleProbe.isAvailable) MacSampler.defaultPath.toString() else null,
        perf = perfProbe.findPerf()?.toString(),
        // The samplers usable on this host.
        available = SamplerKind.CONCRETE.filter { samplers[it]?.isAvailable == true }.map { it.id },
    )

    /** Registers a fresh profiling entry and collects it in the background. */
    private fun startProfile(run: RunResponse, folder: Path, collector: ProfileCollector): ProfileResponse {
        val profile = ProfileResponse(
            id = UUID.randomUUID().toString(),
            runId = run.id,
            name = run.name,
            sampler = collector.sampler.id,
            state = "profiling",
            runtime = collector.unit,
            startedAt = clock(),
        )
        // The entry is stored before collection launches, so getProfile finds it at once, and the
        // launched coroutine's "reading" state always comes after "profiling".
        storeProfile(profile)
        // Under the SupervisorJob, a failed collection does not cancel the other collections. The
        // caller gets the "profiling" entry right away.
        scope.launch { runCollect(profile, run, folder, collector) }
        return profile
    }

    /**
     * Profiles [run] and stores the result as [profile]. A failure other than cancellation ends as a
     * failed profile carrying the reason.
     */
    private suspend fun runCollect(
        profile: ProfileResponse,
        run: RunResponse,
        folder: Path,
        collector: ProfileCollector,
    ) {
        val task = tracker.begin(Work("profile", "Profile of ${run.name}", run.root, Link.run(run.id)))
        try {
            val note = collector.collectProfile(client, run.id, folder, scope)
            storeProfile(profile.copy(state = "reading"))
            val finished = finishProfile(profile, Path.of(run.root), folder, collector, note)
            storeProfile(finished)
            if (finished.state == "ready") {
                // The noun is pluralized by count. One process reads "1 … process" and three read
                // "3 … processes".
                val what = "${finished.processes} ${collector.runtimeName} process" +
                    (if (finished.processes == 1) "" else "es") + " profiled."
                task.complete(what)
            } else {
                task.fail(finished.note ?: "Nothing was profiled.")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the service is never stored as a failed
            // profile, and the scope's cancellation keeps propagating.
            throw e
        } catch (e: Exception) {
            System.err.println("Profiler: the profile of run ${run.id} failed: ${e::class.simpleName}: ${e.message}")
            // The reason is kept on the profile.
            val reason = (e as? ProfileException)?.message ?: Throwables.describe(e)
            storeProfile(profile.copy(state = "failed", note = reason, endedAt = clock()))
            task.fail(reason)
        } finally {
            // Temp files never outlive their run, even if collection stopped part way.
            // NonCancellable keeps this cleanup from itself being cancelled.
            withContext(NonCancellable) { cleanupRun(folder) }
        }
    }

    /** Turns the collector's profile into the stored, finished entry. */
    private suspend fun finishProfile(
        response: ProfileResponse,
        runRoot: Path,
        folder: Path,
        collector: ProfileCollector,
        note: String?,
    ): ProfileResponse {
        // A profile that is not there is a failure carrying whatever explains it.
        val profile = collector.readProfile(folder, runRoot) ?: return response.copy(
            state = "failed",
            note = note ?: collector.noProfileMessage,
            endedAt = clock(),
        )
        val mapper = ProfileMapper(runRoot)
        // The collector's tree is pruned, except one already folded.
        val root = if (profile.alreadyFolded) profile.root else mapper.pruneTree(profile.root)
        val functions = profile.functions.map {
            mapper.toFunctionResponse(it.name, it.file, it.line, it.total, it.self, it.calls)
        }
        // The total comes from the unpruned root, so the fractions are measured against everything
        // sampled, not the pruned tree.
        val (summarized, frameCount, fraction) = mapper.summarizeFunctions(functions, profile.root.total)
        return response.copy(
            state = "ready",
            root = mapper.toFrameResponse(root),
            functions = summarized,
            frameCount = frameCount,
            fraction = fraction,
            processes = profile.processes,
            note = profile.note,
            endedAt = clock(),
        )
    }

    private suspend fun cleanupRun(path: Path) = runInterruptible(Dispatchers.IO) { deleteTree(path) }

    /** Deletes [path] and everything under it, ignoring what cannot be deleted. */
    private fun deleteTree(path: Path) {
        runCatching {
            // This return leaves deleteTree itself, because runCatching is inline.
            if (!Files.exists(path)) return
            Files.walk(path).use { stream ->
                // Reverse order puts children before their parents, so they are deleted first.
                stream.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }
    }

    private fun storeProfile(response: ProfileResponse) {
        // The lock keeps the insert and the eviction together, so two concurrent stores cannot
        // both see 21 entries and each evict a different profile.
        synchronized(lock) {
            profiles[response.id] = response
            // Keep only the most recent profiles.
            if (profiles.size > MAX_PROFILES) {
                // The oldest start time goes first, and the id breaks ties. For example, 21 kept
                // profiles take(1) and drop only the single oldest.
                profiles.values.sortedWith(compareBy({ it.startedAt }, { it.id }))
                    .take(profiles.size - MAX_PROFILES)
                    .forEach { profiles.remove(it.id) }
            }
        }
        // The emit happens outside the lock and never suspends. With DROP_OLDEST and 64 extra
        // slots, a slow observer loses the oldest state changes instead of blocking a store.
        events.tryEmit(response)
    }

    override fun close() = scope.cancel()

    companion object {
        /** Profiles kept per session. */
        const val MAX_PROFILES = 20
    }
}
