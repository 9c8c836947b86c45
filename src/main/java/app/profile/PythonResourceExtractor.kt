package app.profile

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeBytes

/**
 * Extract one bundled Python script from the jar to a content-addressed
 * directory inside the given directory, idempotently and atomically.
 *
 * The bundled source is hashed; the target directory is keyed by
 * "python-", the script name before its first dot and the first twelve
 * hex characters of the digest, so a changed resource writes to a new
 * directory. An existing file is reused after a byte-for-byte comparison
 * instead of being assumed valid from its path. The temporary copy is
 * written inside the target directory before its atomic move, keeping
 * replacement on one filesystem. Failure to tighten permissions does not
 * stop extraction.
 */
object PythonResourceExtractor {

    fun extractPythonScript(sessionDir: Path, resourceName: String): Path {
        val bytes = checkNotNull(javaClass.getResourceAsStream("/profiler/python/$resourceName")) {
            "The profiler's $resourceName is missing from this build."
        }.use { it.readBytes() }

        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Twelve hex characters are the first six digest bytes; "trace.py" lands in
        // "python-trace-" plus those characters.
        val contentKey = HexFormat.of().formatHex(digest).take(12)
        val targetDir = sessionDir.resolve("python-${resourceName.substringBefore('.')}-$contentKey")
        val target = targetDir.resolve(resourceName)

        // Rewrites only when the file is missing or its bytes differ; an identical copy is left
        // untouched.
        if (!target.isRegularFile() || !target.readBytes().contentEquals(bytes)) {
            targetDir.createDirectories()
            // On filesystems without POSIX permissions this throws, and extraction continues
            // regardless.
            runCatching {
                targetDir.setPosixFilePermissions(PosixFilePermissions.fromString("rwx------"))
            }

            // Each call gets its own temporary name in the target directory, so ATOMIC_MOVE stays
            // on one filesystem.
            val temporary = Files.createTempFile(targetDir, resourceName, ".tmp")
            temporary.writeBytes(bytes)
            // Readers see either the previous complete file or the new one, never a partial write.
            Files.move(
                temporary,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }

        // Returns the directory, not the script path.
        return targetDir
    }
}
