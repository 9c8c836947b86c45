package app.profile

import java.nio.file.Path

/** Where tools installed per user usually live, beside PATH. */
object ExecutableFinder {
    /** pip's user bin, pyenv's shims and cargo's bin. */
    fun extraSearchDirs(home: Path, env: Map<String, String>): List<Path> = listOf(
        home.resolve(".local/bin"),
        env["PYENV_ROOT"]?.let { Path.of(it, "shims") } ?: home.resolve(".pyenv/shims"),
        env["CARGO_HOME"]?.let { Path.of(it, "bin") } ?: home.resolve(".cargo/bin"),
    )
}
