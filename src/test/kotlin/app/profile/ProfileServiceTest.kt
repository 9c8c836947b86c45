/*
 * Profiles real programs through ProfileService with real tools: java with jfr, gcc-built code
 * with perf, python3 with cProfile and py-spy, node with v8, and go with pprof. Each test writes
 * its program into a temporary folder and builds a service as main does, but with a tracker that
 * records messages in a list. It waits through finished, which is main's awaitProfile under a
 * two-minute timeout. Further tests cover saved runs through fetchProfile and the refusal codes
 * 400, 404 and 409.
 */
package app.profile

import com.altatix.client.response.ProfileResponse
import com.altatix.notification.Work
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/** Profiles real programs through the service, joined as the program joins it. */
class ProfileServiceTest {
    /**
     * The open folder where each test writes its program.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Given to the service where main passes a fresh temporary directory.
     */
    @TempDir
    lateinit var state: Path

    /**
     * Completions are stored as they are and failures as "failed: ...", so a test can assert the
     * exact messages.
     */
    private val messages = mutableListOf<String>()
    /**
     * Every service made is kept, including any with no folder, so that each is closed after the
     * test.
     */
    private val services = mutableListOf<ProfileService>()

    /**
     * Passing null gives both providers no open folder, as main does without an argument.
     */
    private fun service(open: Path? = folder): ProfileService {
        val tracker = TaskTracker {
            object : TaskTracker.Task {
                override fun complete(message: String) { messages += message }
                override fun fail(message: String) { messages += "failed: $message" }
            }
        }
        return ProfileService(ProfiledProcess { open }, { open }, state, ProcessRunner(), tracker).also { services += it }
    }

    @AfterEach
    fun close() = services.forEach { it.close() }

    @Test
    fun `a Java program profiled with jfr ends ready with its busy method`() {
        writeBusyJava()
        // updateProfile returns at once, while the profile is still "profiling".
        val profile = runBlocking { service().updateProfile("busy", listOf(JAVA, "Busy.java"), "java", "jfr") }
        assertEquals("profiling", profile.state)
        // services[0] is the service made just above.
        val done = services[0].finished(profile)
        // The note is the failure message, so a failed profile shows why.
        assertEquals("ready", done.state, done.note)
        assertTrue(done.functions.any { it.name == "Busy.spin" && it.file == "Busy.java" }, done.functions.toString())
        assertEquals("all", done.root?.name)
        // The single message also shows that fail was never called.
        assertEquals(listOf("1 JVM process profiled."), messages)
    }

    @Test
    fun `a native program profiled with perf ends ready with its busy function`() {
        Files.writeString(folder.resolve("busy.c"), BUSY_C)
        // -g puts source locations in the binary, and the check for file busy.c relies on them.
        assertEquals(0, ProcessBuilder("gcc", "-g", "-O0", "-o", "busy", "busy.c").directory(folder.toFile()).inheritIO().start().waitFor())
        val service = service()
        val done = service.finished(runBlocking { service.updateProfile("busy", listOf(folder.resolve("busy").toString()), "c", "perf") })
        assertEquals("ready", done.state, done.note)
        assertTrue(done.functions.any { it.name == "busy" && it.file == "busy.c" }, done.functions.toString())
    }

    @Test
    fun `a saved run is profiled through fetchProfile, refused while it runs and unknown ids are not found`() {
        writeBusyJava()
        // "busy" is an exec run of the JVM, and "wait" is a shell run that just sleeps 3 seconds.
        Files.writeString(
            folder.resolve("runs.json"),
            """[{"id": "busy", "definition": {"label": "Busy", "toolchain": "java",
                 "launch": {"mode": "exec", "executable": "$JAVA", "args": ["Busy.java"]}}},
               {"id": "wait", "definition": {"label": "Wait", "launch": {"mode": "shell", "command": "sleep 3"}}}]""",
        )
        val service = service()
        // With "auto" the java toolchain is expected to give jfr, and the profile takes the label
        // "Busy" as its name.
        val done = service.finished(runBlocking { service.fetchProfile("busy", "auto") })
        assertEquals("jfr", done.sampler)
        assertEquals("Busy", done.name)
        assertTrue(done.functions.any { it.name == "Busy.spin" && it.file == "Busy.java" }, done.functions.toString())

        // The first fetch starts "wait". A second fetch within its 3 seconds must be refused with
        // 409 as a ProfileException.
        runBlocking { service.fetchProfile("wait", "jfr") }
        assertEquals(409, assertThrows<ProfileException> { runBlocking { service.fetchProfile("wait", "jfr") } }.code)
        // An unknown id surfaces as ProfiledProcess's RunException with code 404.
        assertEquals(404, assertThrows<RunException> { runBlocking { service.fetchProfile("nope", "jfr") } }.code)
    }

    @Test
    fun `a Python script picked as cProfile by auto ends ready with its busy function and its child process`() {
        Files.writeString(folder.resolve("app.py"), APP_PY)
        val service = service()
        // The sampler is chosen at once, as the returned profile already names cprofile.
        val profile = runBlocking { service.updateProfile("app", listOf("python3", "app.py", "--spawn"), "python", "auto") }
        assertEquals("cprofile", profile.sampler)
        val done = service.finished(profile)
        // With --spawn the script runs itself again without the flag, so exactly two processes are
        // expected.
        assertEquals("ready" to 2, done.state to done.processes, done.note)
        assertTrue(done.functions.any { it.name == "busy" && it.file == "app.py" && it.self > 0 }, done.functions.toString())
        // The script's top level shows up as "<module>", with busy beneath it.
        val module = done.root!!.children.first { it.name == "<module>" }
        assertTrue(module.children.any { it.name == "busy" && it.file == "app.py" })
        // No function may come from a sitecustomize.py, whether it is located by file or by url.
        assertTrue(done.functions.none { (it.file ?: it.url ?: "").endsWith("sitecustomize.py") })
        assertEquals(listOf("2 Python processes profiled."), messages)
    }

    @Test
    fun `a Python script profiled with py-spy ends ready with its busy function`() {
        Files.writeString(folder.resolve("app.py"), APP_PY)
        val service = service()
        val done = service.finished(runBlocking { service.updateProfile("app", listOf("python3", "app.py"), "python", "py-spy") })
        assertEquals("ready", done.state, done.note)
        assertTrue(done.functions.any { it.name == "busy" && it.file == "app.py" }, done.functions.toString())
    }

    @Test
    fun `a Node script profiled with v8 ends ready with its own and its bundled functions at their sources`() {
        Files.createDirectories(folder.resolve("dist"))
        Files.writeString(folder.resolve("main.js"), MAIN_JS)
        Files.writeString(folder.resolve("dist/bundle.js"), BUNDLE_JS)
        // The map's source "../src/app.ts" is relative to dist, so spin is expected at src/app.ts,
        // a file that is never written.
        Files.writeString(folder.resolve("dist/bundle.js.map"), """{"version": 3, "sources": ["../src/app.ts"], "mappings": "AAUA"}""")
        val service = service()
        val done = service.finished(runBlocking { service.updateProfile("main", listOf("node", "main.js"), "js", "v8") })
        assertEquals("ready", done.state, done.note)
        assertTrue(done.functions.any { it.name == "busy" && it.file == "main.js" && it.line == 2 }, done.functions.toString())
        assertTrue(done.functions.any { it.name == "spin" && it.file == "src/app.ts" && it.line == 11 }, done.functions.toString())
    }

    @Test
    fun `go test picked as pprof by auto ends ready with the test's busy function, which the summary names too`() {
        // The module path makes the expected function name package-qualified:
        // example.com/busy.spin.
        Files.writeString(folder.resolve("go.mod"), "module example.com/busy\n\ngo 1.19\n")
        Files.writeString(folder.resolve("busy_test.go"), BUSY_GO)
        val service = service()
        val done = service.finished(runBlocking { service.updateProfile("busy", listOf("go", "test", "."), "go", "auto") })
        assertEquals("pprof" to "ready", done.sampler to done.state, done.note)
        assertTrue(done.functions.any { it.name == "example.com/busy.spin" && it.file == "busy_test.go" }, done.functions.toString())

        // Runs go test directly with -cpuprofile to get a pprof file for PprofSummarizer, apart
        // from the service.
        val test = ProcessBuilder("go", "test", "-cpuprofile=cpu.pprof", ".").directory(folder.toFile()).inheritIO().start()
        assertEquals(0, test.waitFor())
        val summary = PprofSummarizer.summarizeFile(folder.resolve("cpu.pprof"))!!
        assertEquals("seconds", summary.unit)
        assertTrue(summary.hotspots.any { it.function == "example.com/busy.spin" && it.self > 0 }, summary.toString())
    }

    @Test
    fun `requests the service cannot serve are refused with their codes`() {
        val service = service()
        // Runs the block, expects a ProfileException and gives its code.
        fun code(block: suspend () -> Any) = assertThrows<ProfileException> { runBlocking { block() } }.code
        assertEquals(400, code { service.updateProfile("x", listOf("python3"), "python", "bogus") })
        assertEquals(400, code { service.updateProfile("x", emptyList(), "python", "jfr") })
        // A service with no open folder refuses to profile with 409.
        assertEquals(409, code { service(open = null).updateProfile("x", listOf("python3"), "python", "jfr") })
        assertEquals(404, code { service.getProfile("gone") })
        // No runs.json exists here, so "busy" is unknown, yet 400 comes back: the sampler is
        // checked before the run is looked up.
        assertEquals(400, code { service.fetchProfile("busy", "bogus") })
    }

    private fun writeBusyJava() = Files.writeString(folder.resolve("Busy.java"), BUSY_JAVA)

    companion object {
        // The JVM running the tests, found from java.home, not from PATH.
        val JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString()

        // Calls spin in a loop for about 1.5 seconds by the clock.
        const val BUSY_JAVA = """
public class Busy {
    static long spin(long n) { long x = 0; for (long i = 0; i < n; i++) x += i * 31 % 7; return x; }
    public static void main(String[] args) {
        long end = System.currentTimeMillis() + 1500, sum = 0;
        while (System.currentTimeMillis() < end) sum += spin(100000);
        System.out.println(sum);
    }
}
"""

        // busy holds the CPU for one second. With --spawn the script starts one more copy without
        // the flag, and check=True fails the parent if that copy fails.
        const val APP_PY = """
import subprocess, sys, time

def busy(seconds):
    end = time.time() + seconds
    while time.time() < end:
        pass

busy(1.0)
if "--spawn" in sys.argv:
    subprocess.run([sys.executable, __file__], check=True)
"""

        // Spends about 700 ms in its own busy and then 700 ms in the bundled spin.
        const val MAIN_JS = """const { spin } = require("./dist/bundle.js");
function busy(ms) { const end = Date.now() + ms; while (Date.now() < end) {} }
busy(700);
spin(700);
"""

        // The sourceMappingURL comment names the map file written beside the bundle.
        const val BUNDLE_JS = """function spin(ms) { const end = Date.now() + ms; while (Date.now() < end) {} }
module.exports = { spin };
//# sourceMappingURL=bundle.js.map
"""

        // TestSpin calls spin 500 times with n = 1000000.
        const val BUSY_GO = """package busy

import "testing"

func spin(n int) int {
	x := 0
	for i := 0; i < n; i++ {
		x += i % 7
	}
	return x
}

func TestSpin(t *testing.T) {
	for i := 0; i < 500; i++ {
		if spin(1000000) < 0 {
			t.Fatal("negative")
		}
	}
}
"""

        // Every loop step stores to the volatile sink, so the stores are not dropped.
        const val BUSY_C = """
volatile long sink;
void busy(void) { for (long i = 0; i < 600000000L; i++) sink += i; }
int main(void) { busy(); return 0; }
"""
    }
}

/** The profile as it ended, through the start's own wait. */
fun ProfileService.finished(profile: ProfileResponse): ProfileResponse =
    runBlocking { withTimeout(2.minutes) { awaitProfile(profile) } }
