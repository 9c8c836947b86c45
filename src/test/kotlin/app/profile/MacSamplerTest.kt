/*
 * Compiles a C program with gcc, runs it under bash as a real run of ProfiledProcess, and has
 * MacSampler collect reports into a folder and read them back. The samples counted per thread in
 * the single report must equal the root total of the profile. The process count must be one, with
 * busy as the only child of the root. The sampler's jobs run in a SupervisorJob scope on IO, which
 * is cancelled in finally even when an assertion throws.
 */
package app.profile

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** The native `sample` sampler, run with the stand-in in stubs/ on a real run. */
class MacSamplerTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun `each non-shell process of a run is sampled and its counted samples make the tree`() {
        Files.writeString(folder.resolve("busy.c"), ProfileServiceTest.BUSY_C)
        // If gcc exits with anything but 0, the test fails before any run starts.
        assertEquals(0, ProcessBuilder("gcc", "-O0", "-o", "busy", "busy.c").directory(folder.toFile()).inheritIO().start().waitFor())
        val reports = Files.createDirectory(folder.resolve("reports"))
        val sampler = MacSampler(ProcessRunner(), Path.of("stubs/sample").toAbsolutePath())
        val process = ProfiledProcess { folder }
        // The trailing `true` keeps bash running as busy's parent, so the run has two processes
        // and only busy should be sampled.
        process.startRun(folder, "busy", RunConfigurationRequest("busy", RunLaunch("exec", "bash", listOf("-c", "./busy; true"))))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val profile = try {
            runBlocking {
                // A null from collectProfile is what counts as success here, and any returned
                // message fails the test.
                assertNull(sampler.collectProfile(process, "busy", reports, scope))
                sampler.readProfile(reports, folder)!!
            }
        } finally {
            scope.cancel()
        }
        // bash, the shell of the run, got no sampler: one report, of busy.
        val report = Files.readString(reports.listDirectoryEntries().single())
        // MULTILINE lets ^ match at each line, so every indented "count Thread_digits" line adds
        // its count. For example, "  120 Thread_5" adds 120.
        val counted = Regex("""^\s+(\d+) Thread_\d+""", RegexOption.MULTILINE).findAll(report).sumOf { it.groupValues[1].toDouble() }
        assertEquals(1, profile.processes)
        assertTrue(counted > 0, report)
        // Both sides are sums of whole counts, so the doubles can be compared exactly.
        assertEquals(counted, profile.root.total)
        assertEquals(listOf("busy" to "busy"), profile.root.children.map { it.name to it.file })
    }
}
