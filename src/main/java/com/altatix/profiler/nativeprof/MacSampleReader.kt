package com.altatix.profiler.nativeprof

import app.profile.ProfileNode
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the call-graph text reports written by macOS's `sample` tool into a [ProfileNode] tree,
 * along with the self time gathered per frame.
 */
object MacSampleReader {

    // The hash suffix Rust appends to mangled symbols; it is stripped from frame names.
    @Suppress("RegExpRedundantEscape") private val rustHashPattern = Regex("::h[0-9a-f]{16}\\b")

    // A thread header line. It ends the current stack and sets the column that later lines must
    // be indented past to be read.
    private val threadHeaderPattern = Regex("""^\s*(\d+)\s+Thread_\d+.*""")

    // The sample lines of interest: a leading count followed by the frame, whatever tree-drawing
    // characters precede it.
    private val sampleLinePattern = Regex("""^[\s+!:|\-]*(\d+)\s+(.+)$""")

    // A frame that names its module with `(in module)`, plus whatever follows it.
    private val libraryFramePattern = Regex("""^(.*?)\s+\(in ([^)]+)\)(.*)$""")

    // The `] file:line` that ends a frame's tail when the report carries a source location.
    private val sourceLocationPattern = Regex("""\]\s+(\S+):(\d+)\s*$""")

    /**
     * Reads every report into one tree rooted at "all". A file that cannot be read or holds no
     * samples adds nothing; every file that added samples counts as one process.
     */
    fun readFiles(paths: List<Path>): Triple<ProfileNode, Map<Triple<String, String, Int>, Double>, Int> {
        val root = ProfileNode("all", "", 0)
        val selfTimes = HashMap<Triple<String, String, Int>, Double>()
        var processes = 0
        for (path in paths) {
            // An unreadable report is treated as missing.
            val text = runCatching { Files.readString(path) }.getOrNull()
            if (text == null || !parseText(text, root, selfTimes)) continue
            processes++
        }
        return Triple(root, selfTimes, processes)
    }

    /**
     * Adds the call graph of one report to [root] and its frames' self times to [selfTimes].
     * Returns whether any sample was read.
     */
    fun parseText(text: String, root: ProfileNode, selfTimes: MutableMap<Triple<String, String, Int>, Double>): Boolean {
        val lines = text.lines()
        val callGraphLine = lines.indexOfFirst { it.trim() == "Call graph:" }
        if (callGraphLine < 0) return false

        // self time = count minus the samples filed on frames beneath it.
        data class Entry(val col: Int, val node: ProfileNode, val count: Double, var childSum: Double = 0.0)

        // Ancestor chain of the line being read.
        val chain = ArrayList<Entry>()
        fun discard(above: Int) {
            while (chain.isNotEmpty() && chain.last().col >= above) {
                val entry = chain.removeAt(chain.lastIndex)
                // Example: a frame with 10 samples whose children filed 7 keeps 3 as self time.
                // The clamp stops children that report more than their parent from giving negative
                // self time.
                val self = (entry.count - entry.childSum).coerceAtLeast(0.0)
                if (self > 0.0) {
                    entry.node.self += self
                    // Keyed by name, file and line, so the same frame from different threads or
                    // reports adds up in one entry.
                    selfTimes.merge(Triple(entry.node.name, entry.node.file, entry.node.line), self, Double::plus)
                }
            }
        }

        var threadCol = -1
        var found = false

        for (index in callGraphLine + 1 until lines.size) {
            val line = lines[index]
            // A blank line closes every open frame. "Total number in stack" also ends the call
            // graph, so nothing after it is read.
            if (line.isBlank() || line.startsWith("Total number in stack")) {
                discard(0)
                if (line.startsWith("Total number in stack")) break
                continue
            }
            if (threadHeaderPattern.matchEntire(line) != null) {
                discard(0)
                threadCol = indentOf(line)
                continue
            }
            val match = sampleLinePattern.matchEntire(line) ?: continue
            val col = indentOf(line)
            // A line at or left of the header's column is not read as a frame.
            if (threadCol >= 0 && col <= threadCol) continue // not beneath the current thread header
            val samples = match.groupValues[1].toDoubleOrNull()
            // The isFinite check drops a digit run too long to fit a Double. Zero counts are
            // dropped too.
            if (samples == null || !samples.isFinite() || samples <= 0.0) continue

            val (name, file, lineNumber) = parseLine(match.groupValues[2])

            // Close every frame at this column or deeper; what is left on the chain is the parent.
            discard(col)
            val parent = chain.lastOrNull()

            // A frame with no open parent hangs under the root. The root gets totals but never
            // self time.
            val node = if (parent == null) {
                root.total += samples
                root.getOrAddChild(name, file, lineNumber)
            } else {
                parent.childSum += samples
                parent.node.getOrAddChild(name, file, lineNumber)
            }
            node.total += samples
            chain.add(Entry(col, node, samples))
            found = true
        }

        // A report that ends without a blank line still has open frames.
        discard(0)

        return found
    }

    /** Column of the first digit on the line, or 0 when there is none. */
    private fun indentOf(line: String): Int {
        // Tree-drawing characters come before the count, so deeper frames get a larger column.
        val location = line.indexOfFirst { it.isDigit() }
        return if (location >= 0) location else 0
    }

    /** The frame's name, its source file (or module when there is none) and its line number. */
    fun parseLine(frame: String): Triple<String, String, Int> {
        val matched = libraryFramePattern.matchEntire(frame.trim())
        // Without the `(in lib)` the name ends at the first double space.
        val symbol = matched?.groupValues?.get(1)?.trim()
            ?: frame.substringBefore("  ").trim()
        val name = stripRustHash(symbol)
        val library = matched?.groupValues?.get(2)?.trim().orEmpty()
        val tail = matched?.groupValues?.get(3).orEmpty()
        val location = sourceLocationPattern.find(tail)
        val file = location?.groupValues?.get(1)?.trim() ?: library
        val lineNumber = location?.groupValues?.get(2)?.toIntOrNull() ?: 0
        return Triple(name.ifEmpty { "<unknown>" }, file, lineNumber)
    }

    private fun stripRustHash(symbol: String): String = symbol.replace(rustHashPattern, "")

}
