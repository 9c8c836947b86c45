package app.profile

import com.altatix.profiler.FunctionTotals
import com.altatix.profiler.ReadProfile
import com.altatix.profiler.SamplerKind
import com.altatix.profiler.golang.PprofReader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Sampler for Go projects via the pprof file format. Capture goes through
 * `go test -cpuprofile=<path>`. The reader lists every `*.pprof` / `*.pb.gz`
 * file in the profile directory and aggregates the samples into a
 * [ReadProfile].
 *
 * `extraEnv` points `WTFCODE_PROFILE_DIR` at the per-capture directory.
 *
 * `adjustArgs` recognizes the `go test ...` shape and injects the
 * `-cpuprofile` flag so the process writes a profile into the profile
 * directory. Anything other than `go test …`, or an invocation that already
 * carries a `-cpuprofile` flag, is left alone.
 *
 * `readProfile` is fail-soft: if no profile file is found or no samples were
 * read, it returns null.
 */
class PprofSampler : ProfileCollector {
    override val sampler: SamplerKind = SamplerKind.PPROF
    override val unit: String = "seconds"
    override val runtimeName: String = "Go"

    override fun extraEnv(profileDir: Path, baseEnv: Map<String, String>): Map<String, String> =
        mapOf("WTFCODE_PROFILE_DIR" to profileDir.toString())

    override fun adjustArgs(args: List<String>, profileDir: Path): List<String> {
        if (args.size < 2) return args
        // Strips the directory and ".exe", so "/usr/local/go/bin/go" and "C:\Go\bin\go.exe" both
        // match "go".
        val head = args[0].substringAfterLast('/').substringAfterLast('\\').removeSuffix(".exe")
        if (head != "go" || args[1] != "test") return args
        // Any argument starting with the flag counts, in both "-cpuprofile=x" and "-cpuprofile x"
        // forms, so one already given is never overridden.
        if (args.any { it.startsWith("-cpuprofile") || it.startsWith("--cpuprofile") }) {
            return args
        }
        // Absolute path, so the profile lands in profileDir whatever working directory the test
        // process uses.
        val cpuProfile = profileDir.resolve("go.pprof").toAbsolutePath().normalize()
        val newArgs = ArrayList<String>(args.size + 1)
        newArgs.add(args[0])
        newArgs.add(args[1])
        // Inserted right after "test", so the flag comes before the package list and any -args
        // section.
        newArgs.add("-cpuprofile=$cpuProfile")
        newArgs.addAll(args.drop(2))
        return newArgs
    }

    override suspend fun readProfile(profileDir: Path, workDir: Path): ReadProfile? {
        val pprofs = runInterruptible(Dispatchers.IO) { listProfileFiles(profileDir) }
        if (pprofs.isEmpty()) return null
        val (treeRoot, flatSelf, processes) = runInterruptible(Dispatchers.IO) {
            PprofReader.parseFiles(pprofs)
        }
        // A non-zero count with an empty tree still yields null.
        if (processes == 0 || treeRoot.total <= 0.0) return null
        val flat = ArrayList<FunctionTotals>(flatSelf.size)
        // Only self time is filled from the flat map; total and calls stay zero.
        for ((k, self) in flatSelf) {
            flat.add(
                FunctionTotals(
                    name = k.first,
                    file = k.second,
                    line = k.third,
                    self = self,
                    total = 0.0,
                    calls = 0L,
                )
            )
        }
        return ReadProfile(
            root = treeRoot,
            functions = flat,
            processes = processes,
        )
    }

    /**
     * Lists `*.pprof` and `*.pb.gz` files in [profileDir], sorted by file name.
     * Returns an empty list when [profileDir] is not a directory.
     */
    private fun listProfileFiles(profileDir: Path): List<Path> {
        if (!Files.isDirectory(profileDir)) return emptyList()
        return profileDir.listDirectoryEntries()
            .filter { p ->
                val name = p.name
                name.endsWith(".pprof") || name.endsWith(".pb.gz")
            }
            .sortedWith(FileNameComparator())
    }

    /** Orders paths by file name. */
    private class FileNameComparator : Comparator<Path> {
        override fun compare(a: Path, b: Path): Int = a.name.compareTo(b.name)
    }
}
