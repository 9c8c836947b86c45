/*
 * Prunes profile call trees and turns frames and functions into responses whose source locations
 * are relative to a project root. pruneTree and summarizeFunctions share one cutoff, rootTotal
 * times minFraction. Both response builders pass each file through resolveLocation, which returns
 * a root-relative path or a raw url, never both. For relative paths it falls back to a SourceIndex
 * lookup.
 */
package app.profile

import com.altatix.client.response.ProfileFrameResponse
import com.altatix.client.response.ProfileFunctionResponse
import java.net.URI
import java.nio.file.Path

class ProfileMapper(
    private val root: Path,
    private val minFraction: Double = 0.005,
    private val maxDepth: Int = 64,
) {
    private val absRoot: Path = root.toAbsolutePath().normalize()
    /**
     * toRealPath resolves symlinks and throws if the root is missing, falling back to the absolute
     * path; both forms are matched later so either spelling of a path is recognized.
     */
    private val realRoot: Path = try {
        absRoot.toRealPath()
    } catch (_: Throwable) {
        absRoot
    }

    private val sourceIndex = SourceIndex(realRoot)

    fun pruneTree(
        node: ProfileNode,
        rootTotal: Double = node.total,
    ): ProfileNode {
        // With minFraction 0.005 and rootTotal 1000 the threshold is 5.
        val threshold = rootTotal * minFraction
        return collapseFrames(threshold, node, 0)
    }

    fun toFrameResponse(node: ProfileNode): ProfileFrameResponse {
        val (file, url) = resolveLocation(node.file, node.name)
        return ProfileFrameResponse(
            name = node.name,
            file = file,
            line = node.line,
            url = url,
            total = node.total,
            self = node.self,
            calls = node.calls,
            children = node.children.map { toFrameResponse(it) },
            depth = node.depth,
        )
    }

    fun summarizeFunctions(
        functions: List<ProfileFunctionResponse>,
        rootTotal: Double,
        limit: Int = 50,
    ): Triple<List<ProfileFunctionResponse>, Int, Double> {
        val ranked = functions
            .filter { it.self > 0 }
            .sortedWith(SelfTimeComparator())
        val cutoff = rootTotal * minFraction
        // The list is sorted by descending self time, so takeWhile stops at the first function
        // under the cutoff. Example: rootTotal 2000 gives cutoff 10; selfs 50, 30, 8, 4 keep two
        // and omit two, totalling 12 ms, a fraction of 0.006.
        val top = ranked.takeWhile { it.self >= cutoff }.take(limit)
        val omitted = ranked.drop(top.size)
        val omittedMs = omitted.sumOf { it.self }
        // A non-positive root total gives 0 rather than dividing by it.
        val omittedFraction = if (rootTotal > 0) omittedMs / rootTotal else 0.0
        return Triple(top, omitted.size, omittedFraction)
    }

    fun toFunctionResponse(name: String, file: String, line: Int, total: Double, self: Double, calls: Long): ProfileFunctionResponse {
        val (resolvedFile, url) = resolveLocation(file, name)
        return ProfileFunctionResponse(name, resolvedFile, line, url, total, self, calls)
    }

    private fun collapseFrames(
        threshold: Double,
        node: ProfileNode,
        depth: Int,
    ): ProfileNode {
        val collapsed = ProfileNode(
            name = node.name,
            file = node.file,
            line = node.line,
            total = node.total,
            self = node.self,
            calls = node.calls,
            depth = node.depth,
        )
        var hiddenRuns = 0
        var hiddenTotal = 0.0
        // Largest children come first, and the placeholder goes last. A child is folded if its
        // depth value is nonzero, its total is under the threshold, or recursion is already
        // maxDepth levels deep; the node passed in is always kept.
        node.children.sortedByDescending { it.total }.forEach { child ->
            if (child.depth != 0 || child.total < threshold || depth >= maxDepth) {
                // A folded child with a nonzero depth adds that depth as its run count. Example:
                // children of total 3 and 2 under threshold 5 become one placeholder with total 5
                // and depth 2.
                hiddenRuns += maxOf(1, child.depth)
                hiddenTotal += child.total
            } else {
                collapsed.children += collapseFrames(threshold, child, depth + 1)
            }
        }
        // Frames that were left out are summed into a single placeholder child.
        if (hiddenRuns > 0) {
            collapsed.children += ProfileNode(
                name = "…",
                file = "",
                line = 0,
                total = hiddenTotal,
                self = hiddenTotal,
                depth = hiddenRuns,
            )
        }
        return collapsed
    }

    private fun resolveLocation(file: String, functionName: String): Pair<String?, String?> {
        if (file.isEmpty()) return null to null
        // These values are passed back unchanged as the url rather than treated as files on disk.
        if (file == "~" || file.startsWith("node:") || file.startsWith("<")) return null to file

        // A file URI that fails to convert is kept as plain text.
        val p = if (file.startsWith("file://")) {
            try {
                Path.of(URI(file)).toString()
            } catch (_: Throwable) {
                file
            }
        } else {
            file
        }
        val rawPath = try {
            Path.of(p)
        } catch (_: Throwable) {
            null
        }
        if (rawPath != null && rawPath.isAbsolute) {
            val normalized = rawPath.normalize()
            // Paths outside both root forms, or inside an ignored directory, come back only as a
            // raw url.
            val relative = listOf(absRoot, realRoot)
                .firstOrNull { normalized.startsWith(it) }
                ?.relativize(normalized)
                ?: return null to p
            if (relative.isIgnoredPath()) return null to p
            // Segments are joined with '/' regardless of the platform separator.
            return relative.joinToString("/") to null
        }

        val packageHint = extractPackage(functionName)
        val resolved = sourceIndex.findSourcePath(p, packageHint)
        if (resolved != null) return resolved to null
        return null to p
    }

    private fun Path.isIgnoredPath(): Boolean {
        val parts = map(Path::toString)
        if (parts.any { it in ignoredDirs }) return true
        // Also ignores a 'pkg' segment directly followed by 'mod'.
        return parts.zipWithNext().any { (a, b) -> a == "pkg" && b == "mod" }
    }

    private fun extractPackage(name: String): String? {
        val beforeParen = name.substringBefore('(')
        val tokens = beforeParen.split('.')
        if (tokens.size < 3) return null
        // The last two tokens are taken as class and method. Example: com.example.Foo.bar(int)
        // keeps com and example, giving com/example; Foo.bar.baz gives null because Foo is
        // capitalized.
        val packageParts = tokens.dropLast(2).takeWhile { it.isNotEmpty() && it[0].isLowerCase() }
        return if (packageParts.isEmpty()) null else packageParts.joinToString("/")
    }

    companion object {
        private val ignoredDirs = setOf(
            "site-packages", "dist-packages", "node_modules", ".venv", "venv",
            "vendor", ".gradle", ".m2", ".cargo", "target", "build",
        )
    }
}
