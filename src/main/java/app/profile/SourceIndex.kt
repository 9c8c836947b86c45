/*
 * Resolves a frame's relative file name to one project path by looking up its base name in a map
 * built on first use. findSourcePath tries the exact name, then each source extension.
 * matchCandidate breaks ties by the frame's own directory suffix or by a package path; an
 * ambiguous match returns null.
 */
package app.profile

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink

/** Lazily indexes files under a project root by file name. */
class SourceIndex(private val root: Path) {
    private val index: Map<String, List<String>> by lazy { indexFiles() }

    fun findSourcePath(frameFile: String, packageHint: String?): String? {
        val normalized = frameFile.trim().removePrefix("./")
        if (normalized.isEmpty()) return null

        val basename = normalized.substringAfterLast('/')
        // Once the base name is found its result is final, even when null; extensions are tried
        // only when the name itself is unknown.
        index[basename]?.let { return matchCandidate(it, normalized, basename, packageHint) }

        if ('.' !in basename) {
            for (ext in sourceExtensions) {
                val variant = "$basename.$ext"
                index[variant]?.let { candidates ->
                    matchCandidate(candidates, "$normalized.$ext", variant, packageHint)?.let { return it }
                }
            }
        }

        return null
    }

    private fun matchCandidate(candidates: List<String>, frameFile: String, basename: String, packageHint: String?): String? {
        // A single candidate wins even when its directory differs from the frame's.
        if (candidates.size == 1) return candidates.single()

        if ('/' in frameFile) {
            // The '/' prefix keeps the match on whole path segments.
            candidates.firstOrNull { it == frameFile || it.endsWith("/$frameFile") }
                ?.let { return it }
        }

        if (!packageHint.isNullOrBlank()) {
            val expectedPath = "${packageHint.trim('/')}/$basename"
            return candidates.firstOrNull { it == expectedPath || it.endsWith("/$expectedPath") }
        }

        return null
    }

    private fun indexFiles(): Map<String, List<String>> {
        if (!root.isDirectory()) return emptyMap()

        val base = root.toAbsolutePath().normalize()
        val files = HashMap<String, MutableList<String>>()
        var scanned = 0
        val dirs = ArrayDeque<Path>().apply { add(base) }

        // Directories are taken from the end of the deque, giving a depth-first walk. Symlinked
        // directories are not followed, which keeps loops out, and unreadable ones count as empty.
        // At most maxScan regular files are recorded, enforced by the break and the loop
        // condition.
        while (dirs.isNotEmpty() && scanned < maxScan) {
            val dir = dirs.removeLast()
            val children = runCatching { Files.list(dir).use { it.toList() } }.getOrDefault(emptyList())
            for (child in children) {
                val name = child.fileName?.toString() ?: continue
                when {
                    child.isDirectory() -> if (name !in skipDirs && !child.isSymbolicLink()) dirs.addLast(child)
                    child.isRegularFile() -> {
                        scanned++
                        val rel = base.relativize(child).joinToString("/")
                        files.getOrPut(name) { mutableListOf() }.add(rel)
                        if (scanned >= maxScan) break
                    }
                }
            }
        }

        return files
    }

    companion object {
        private const val maxScan = 50_000
        private val sourceExtensions = listOf("kt", "java", "scala")
        private val skipDirs = setOf(
            ".git", ".gradle", ".idea", ".venv", "venv", "node_modules",
            "build", "dist", "target", "out", "__pycache__", ".next",
            ".nuxt", "vendor"
        )
    }
}
