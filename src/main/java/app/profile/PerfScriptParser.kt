package app.profile

/**
 * Parses `perf script` text into a tree plus per-function self totals keyed by (name, file, line).
 * Each sample is one stack printed leaf-to-root; a blank line or a new event header ends it.
 *
 * Pure parsing with no I/O.
 */
internal object PerfScriptParser {
  /** `0x5555…  func+0x1d (/path/bin)` — the function token precedes the `+0x` offset. */
  private val frameLineRegex = Regex("""^\s*[0-9a-fA-F]+\s+(.+?)\s+\(([^)]+)\)\s*$""")

  /** With `-F +srcline` the next line is ` /abs/file.rs:42`. */
  private val sourceLineRegex = Regex("""^\s*(.+):(\d+)\s*$""")

  /** Trailing Rust mangled suffix like `::h1f00365f06c82282`. */
  private val rustHashRegex = Regex("""::h[0-9a-f]{16}\b""")

  fun parsePerfScript(text: String): Pair<ProfileNode, Map<Triple<String, String, Int>, Double>> {
    // The root counts every sample but is never a function, so it gets no self total.
    val root = ProfileNode(name = "all", file = "", line = 0)
    val selfTotals = HashMap<Triple<String, String, Int>, Double>()
    // Current stack, leaf-first.
    var stack = ArrayList<Triple<String, String, Int>>()

    fun flush() {
      if (stack.isNotEmpty()) {
        root.total++
        var node = root
        // The stack is leaf-first, so it is walked reversed. Stack [c, b, a] adds 1 to the totals
        // along all→a→b→c and to c's self.
        for (entry in stack.asReversed()) {
          node = node.getOrAddChild(entry.first, entry.second, entry.third)
          node.total++
        }
        if (node !== root) {
          node.self++
          selfTotals.merge(Triple(node.name, node.file, node.line), 1.0, Double::plus)
        }
        stack.clear()
      }
    }

    text.lines().forEach { line ->
      if (line.isBlank()) {
        flush()
      } else if (!line[0].isWhitespace()) {
        // New event header — close any open stack.
        flush()
      } else {
        frameLineRegex.matchEntire(line)?.let { frame ->
          val symbol = frame.groupValues[1]
          val dso = frame.groupValues[2].trim()
          // `func+0x1d` becomes `func`; removing the Rust hash makes one function's frames share a
          // key.
          val withoutOffset = symbol.substringBefore("+0x").trim()
          val name = withoutOffset.replace(rustHashRegex, "").ifEmpty { "<unknown>" }
          // File starts as the binary path and line as 0 until a srcline line follows.
          stack += Triple(name, dso, 0)
        } ?: run {
          if (stack.isNotEmpty()) {
            sourceLineRegex.matchEntire(line)?.let { sourceLine ->
              val leaf = stack.removeAt(stack.lastIndex)
              stack +=
                Triple(leaf.first, sourceLine.groupValues[1].trim(), sourceLine.groupValues[2].toIntOrNull() ?: 0)
            }
          }
        }
      }
    }
    // Closes the final stack when the text lacks a trailing blank line.
    flush()

    return root to selfTotals
  }
}
