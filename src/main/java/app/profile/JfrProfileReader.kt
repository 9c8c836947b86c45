package app.profile

import java.nio.file.Path
import jdk.jfr.consumer.RecordedFrame
import jdk.jfr.consumer.RecordingFile

/**
 * Reads captured `.jfr` recordings into a call tree, a flat self-time map and a count of
 * recordings that contained samples:
 *
 * ```
 * recordings ──► walk jdk.ExecutionSample / jdk.NativeMethodSample events ──►
 * (root, flat, recordingCount)
 * ```
 *
 * `NativeMethodSample` is folded into the same flat map as `ExecutionSample`.
 *
 * Timestamps are ignored. Samples that share the same stack collapse into a single
 * [ProfileNode]. Recordings that fail to parse are skipped.
 */
object JfrProfileReader {

    private val JFR_SAMPLE_EVENTS =
        setOf("jdk.ExecutionSample", "jdk.NativeMethodSample")

    fun readProfiles(recordings: List<Path>): Triple<ProfileNode, Map<Triple<String, String, Int>, Double>, Int> {
        val root = ProfileNode("all", "", 0)
        val flatIndex = HashMap<Triple<String, String, Int>, Double>()
        var recordingCount = 0

        for (file in recordings) {
            var recordingHadSamples = false
            // A recording that fails partway keeps the samples read before the failure, and still
            // counts if any were read.
            runCatching {
                RecordingFile(file).use { rf ->
                    while (rf.hasMoreEvents()) {
                        val event = rf.readEvent()
                        if (event.eventType.name !in JFR_SAMPLE_EVENTS) continue
                        // Events without a stack or frames are skipped and do not count toward
                        // root.total.
                        val stackTrace = event.stackTrace ?: continue
                        val frames = stackTrace.frames ?: continue
                        if (frames.isEmpty()) continue

                        // JFR stores the innermost frame first. Walk from the last (outermost)
                        // frame down to the first so the tree is built root to leaf and the
                        // final node is the one credited with self time.
                        recordingHadSamples = true
                        // root.total ends equal to the number of kept samples across all
                        // recordings.
                        root.total += 1.0
                        var node = root
                        for (i in frames.size - 1 downTo 0) {
                            val (name, sourceFile, line) = frameKey(frames[i])
                            node = node.getOrAddChild(name, sourceFile, line)
                            node.total += 1.0
                        }
                        if (node !== root) {
                            node.self += 1.0
                            val key = Triple(node.name, node.file, node.line)
                            // The same frame reached through different call paths sums into one
                            // flat entry.
                            flatIndex.merge(key, 1.0, Double::plus)
                        }
                    }
                }
            }
            if (recordingHadSamples) {
                // Counted once per recording file that contained samples, not per sample.
                recordingCount++
            }
        }

        return Triple(root, flatIndex, recordingCount)
    }

    fun frameKey(frame: RecordedFrame): Triple<String, String, Int> {
        val method = frame.method
        val className = method?.type?.name ?: ""
        val methodName = method?.name ?: ""
        val displayName = methodName.ifEmpty { "<unknown>" }
        val functionName = if (className.isNotEmpty()) "$className.$displayName" else displayName
        // Missing or non-positive line numbers become 0.
        val line = frame.lineNumber.takeIf { it > 0 } ?: 0
        return Triple(functionName, toSourceFile(className), line)
    }

    fun toSourceFile(className: String): String {
        if (className.isEmpty()) return ""
        val pkg = className.substringBeforeLast('.', "")
        // Nested and lambda classes map to the outer file, e.g. "a.b.MainKt$run$1" gives
        // "a/b/Main.kt". Other classes get no extension: "a.b.Foo$Inner" gives "a/b/Foo".
        val simple = className.substringAfterLast('.').substringBefore('$')
        if (simple.isEmpty()) return ""
        // A class named exactly "Kt" keeps its name.
        val fileName = if (simple.endsWith("Kt") && simple.length > 2) {
            simple.removeSuffix("Kt") + ".kt"
        } else {
            simple
        }
        val pkgPath = if (pkg.isEmpty()) "" else pkg.replace('.', '/') + "/"
        return pkgPath + fileName
    }
}
