/*
 * Runs main on its own thread, with System.in replaced by a pipe and System.out by a byte buffer.
 * It sends a profile command and polls the buffer until the watcher reports that profile ready. It
 * then sends list, show for that id, show for an unknown id, compile-trace and quit. The printed
 * text is checked for the tracker message, the Busy.spin names, the 404 line and the compile-trace
 * totals.
 */
package app.profile

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/** Drives the start's command loop as a user at its standard input would. */
class MainTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun `the loop profiles, lists, shows and reads compile traces`() {
        Files.writeString(folder.resolve("Busy.java"), ProfileServiceTest.BUSY_JAVA)
        // One ExecuteCompiler event with dur 2000 is expected to come out as totalMs 2.0, so one
        // unit trace and 2000 / 1000 ms.
        Files.writeString(folder.resolve("a.json"), """{"traceEvents": [{"ph": "X", "name": "ExecuteCompiler", "dur": 2000}]}""")
        val input = PipedOutputStream()
        val output = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        System.setIn(PipedInputStream(input))
        // Autoflush makes each println visible to the polling loop at once.
        System.setOut(PrintStream(output, true))
        try {
            val loop = thread { main(arrayOf(folder.toString())) }
            input.write("profile busy java jfr ${ProfileServiceTest.JAVA} Busy.java\n".toByteArray())
            var id: String? = null
            // The check on isAlive stops the wait if main ends before the profile is ready.
            while (id == null && loop.isAlive) {
                Thread.sleep(100)
                id = Regex("profile (\\S+) ready").find(output.toString())?.groupValues?.get(1)
            }
            input.write("list\nshow $id\nshow nope\ncompile-trace $folder\nquit\n".toByteArray())
            // join is given a limit so a stuck loop cannot hang the test, and the assertions then
            // show what was printed.
            loop.join(60_000)
        } finally {
            // The real streams are restored even on failure, so later tests print normally.
            System.setIn(stdin)
            System.setOut(stdout)
        }
        val printed = output.toString()
        assertTrue(printed.contains("1 JVM process profiled."), printed)
        assertEquals(6, Regex("\"name\" : \"Busy.spin\"").findAll(printed).count(), "in the tree and the functions of profile, list and show")
        assertTrue(printed.contains("error 404: That profile is no longer kept."), printed)
        assertTrue(printed.contains("\"unitCount\" : 1,\n  \"totalMs\" : 2.0"), printed)
    }
}
