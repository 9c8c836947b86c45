/*
 * Reads commands from standard input, one per line, and runs each against a ProfileService opened
 * on the folder named by the first argument. It prints each result as a plain line or as pretty
 * JSON. While the loop runs, a coroutine prints every profile state change. Only after "quit" or
 * the end of input is that coroutine cancelled and the service closed. runCommand maps the words
 * of a line to service calls, and awaitProfile polls until a profile has settled.
 */
package app.profile

import com.altatix.client.Json
import com.altatix.client.response.ProfileResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

/**
 * runCommand's else branch returns this for an unknown command and for a known one with the wrong
 * number of words.
 */
private const val USAGE = """Commands:
  tools
  profile LABEL TYPE SAMPLER COMMAND...
  run CONFIG_ID SAMPLER
  list
  show PROFILE_ID
  compile-trace DIR [ROOT]
  pprof FILE [SAMPLE_TYPE]
  quit"""

/**
 * The start: `java -jar profiler.jar [FOLDER]`. Builds the service on the open FOLDER and hands it
 * the commands read from standard input, one a line, printing each result as JSON.
 */
fun main(args: Array<String>) {
    // With no argument both folder providers give null, so the service sees no open folder.
    val folder = args.firstOrNull()?.let { Path.of(it).toAbsolutePath().normalize() }
    // Completions are printed as they are, and failures are prefixed with the work's title.
    val tracker = TaskTracker { work ->
        object : TaskTracker.Task {
            override fun complete(message: String) = println(message)

            override fun fail(message: String) = println("${work.title} failed: $message")
        }
    }
    val service = ProfileService(
        ProfiledProcess { folder },
        { folder },
        Files.createTempDirectory("profiler"),
        ProcessRunner(),
        tracker,
    )
    runBlocking {
        // The loop below blocks runBlocking's only thread inside readLine, so the watcher needs
        // the IO dispatcher or it would never get to run.
        val watcher = launch(Dispatchers.IO) {
            service.observeProfiles().collect { println("profile ${it.id} ${it.state}") }
        }
        // readLine gives null at the end of input, which ends the sequence, so closing stdin ends
        // the loop just as "quit" does.
        for (line in generateSequence(::readLine)) {
            // After trim, an empty line splits to [""], and the filter turns that into no words at
            // all.
            val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) continue
            if (words[0] == "quit") break
            try {
                val result = runCommand(service, words)
                // Texts such as USAGE print raw, and anything else is printed as indented JSON
                // with `"key" : value` spacing.
                println(result as? String ?: Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
            } catch (e: ProfileException) {
                println("error ${e.code}: ${e.message}")
            } catch (e: RunException) {
                println("error ${e.code}: ${e.message}")
            } catch (e: Exception) {
                // Any other failure, such as a missing file for compile-trace, is printed too, and
                // the loop goes on.
                println("error: ${Throwables.describe(e)}")
            }
        }
        // runBlocking returns only once its children end, so the watcher is cancelled instead of
        // being left collecting.
        watcher.cancel()
    }
    service.close()
}

/** Runs one command; gives a line to print, or a result to print as JSON. */
private suspend fun runCommand(service: ProfileService, words: List<String>): Any = when {
    words[0] == "tools" -> service.getProfilerTools()
    // For example, "profile busy java jfr /x/java Busy.java" gives label busy, type java, sampler
    // jfr and command [/x/java, Busy.java].
    words[0] == "profile" && words.size >= 5 ->
        service.awaitProfile(service.updateProfile(words[1], words.drop(4), words[2], words[3]))
    words[0] == "run" && words.size == 3 -> service.awaitProfile(service.fetchProfile(words[1], words[2]))
    words[0] == "list" -> service.getProfiles()
    words[0] == "show" && words.size == 2 -> service.getProfile(words[1])
    words[0] == "compile-trace" && words.size in 2..3 ->
        CompileTraceAnalyzer.profileDirectory(Path.of(words[1]), words.getOrNull(2)?.let { Path.of(it) })
    words[0] == "pprof" && words.size in 2..3 ->
        PprofSummarizer.summarizeFile(Path.of(words[1]), words.getOrNull(2)) ?: "${words[1]} is no pprof profile."
    else -> USAGE
}

/** Waits until [profile] is no longer "profiling" or "reading", and gives it as it ended. */
internal suspend fun ProfileService.awaitProfile(profile: ProfileResponse): ProfileResponse {
    // This has no limit of its own, so a caller that needs one wraps it in withTimeout.
    while (true) {
        val now = getProfile(profile.id)
        if (now.state != "profiling" && now.state != "reading") return now
        // delay suspends, so cancellation or a timeout ends the wait here.
        delay(100)
    }
}
