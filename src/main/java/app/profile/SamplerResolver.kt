/*
 * Picks a profiler sampler for a run from its toolchain name and launch arguments. The request
 * overload first rebuilds an argument list from the launch settings. The list overload then checks
 * Go, then compares the toolchain against fixed sets. Only a missing or unrecognised toolchain
 * falls through to matching the executable against regex lists.
 */
package app.profile

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.profiler.SamplerKind

/**
 * Resolves the profiler sampler for a run: a known toolchain wins, else the executable is
 * matched against token lists, else [fallback] or a default applies. Pure. `go test` maps to
 * PPROF; other Go commands return [fallback] when one is given.
 */
object SamplerResolver {
  fun resolveSampler(request: RunConfigurationRequest, fallback: SamplerKind?): SamplerKind =
    resolveSampler(request.toolchain, launchArgs(request), fallback)

  fun resolveSampler(toolchain: String?, args: List<String>, fallback: SamplerKind?): SamplerKind {
    // A blank toolchain is not null, so it reaches the else branch, which gives the same result as
    // null.
    val tool = toolchain?.trim()?.lowercase()
    val command = findExecutable(args)
    val subcommand = findSubcommand(args)
    return when {
      // Go is checked before the toolchain sets, so a go executable wins even when another
      // toolchain is named; ["go","TEST","./..."] gives PPROF.
      tool == "go" || command == "go" ->
        when {
          subcommand == "test" -> SamplerKind.PPROF
          else -> fallback ?: SamplerKind.PPROF
        }
      tool == null -> samplerForTool(command, args, fallback)
      tool in setOf("gradle", "kotlin", "jvm", "java", "maven", "scala") -> SamplerKind.JFR
      tool == "python" -> SamplerKind.CPROFILE
      tool in setOf("node", "js", "ts", "typescript", "javascript", "npm", "pnpm", "yarn", "bun", "jest", "vitest") -> SamplerKind.V8
      tool in setOf("native", "c", "c++", "cpp", "cargo", "rust", "make", "cmake") -> fallback ?: SamplerKind.SAMPLE
      else -> samplerForTool(command, args, fallback)
    }
  }

  private fun samplerForTool(executable: String?, args: List<String>, fallback: SamplerKind?): SamplerKind {
    val tool = executable?.lowercase()
    if (tool.isNullOrBlank()) return fallback ?: SamplerKind.CPROFILE

    // Strips one launcher suffix so "go.exe" becomes "go" and reaches the Go branch, which the raw
    // check in resolveSampler misses.
    val normalized = tool.removeSuffix(".exe").removeSuffix(".bat").removeSuffix(".cmd")
    val subcommand = findSubcommand(args)
    return when {
      PYTHON_TOOLS.matches(normalized) -> SamplerKind.CPROFILE
      JVM_TOOLS.matches(normalized) -> SamplerKind.JFR
      NODE_TOOLS.matches(normalized) -> SamplerKind.V8
      normalized == "go" -> if (subcommand == "test") SamplerKind.PPROF else fallback ?: SamplerKind.PPROF
      RUST_TOOLS.matches(normalized) || NATIVE_TOOLS.matches(normalized) -> fallback ?: SamplerKind.SAMPLE
      else -> fallback ?: SamplerKind.CPROFILE
    }
  }

  private val PYTHON_TOOLS = Regex("^(python\\d*(\\.\\d+)?|py|uv|uvx|poetry|pipenv|pdm|hatch|uvicorn|gunicorn|hypercorn|celery|flask|django-admin|pytest|streamlit)$")
  private val JVM_TOOLS = Regex("^(java|javaw|kotlin|kotlinc|gradle|gradlew|mvn|mvnw|sbt|scala|scalac|clojure|lein)$")
  private val NODE_TOOLS = Regex("^(node|nodejs|npm|npx|pnpm|pnpx|yarn|tsx|ts-node|vitest|jest|mocha|vite|next|nuxt|bun|deno)$")
  private val RUST_TOOLS = Regex("^(cargo|rustc|rustup)$")
  private val NATIVE_TOOLS = Regex("^(cmake|ctest|make|ninja|meson|bazel|clang|clang\\+\\+|gcc|g\\+\\+|cc|c\\+\\+|lldb|gdb)$")

  private fun launchArgs(request: RunConfigurationRequest): List<String> =
    when (request.launch.mode) {
      "exec" -> listOfNotNull(request.launch.executable) + request.launch.args
      "shell" -> splitCommand(request.launch.command ?: "")
      else -> emptyList()
    }

  private fun findExecutable(args: List<String>): String? {
    // Leading env assignments are skipped and directories dropped:
    // ["FOO=1","/usr/bin/python3","app.py"] yields "python3".
    val command = args.firstOrNull { !it.matches(ENV_ASSIGNMENT) } ?: return null
    return command.substringAfterLast('/').substringAfterLast('\\')
  }

  private fun findSubcommand(args: List<String>): String? {
    val index = args.indexOfFirst { !it.matches(ENV_ASSIGNMENT) }
    // Takes the argument right after the executable, lowercased; it may be a flag rather than a
    // subcommand.
    return if (index >= 0) args.getOrNull(index + 1)?.lowercase() else null
  }

  private fun splitCommand(command: String): List<String> {
    val parts = ArrayList<String>()
    val current = StringBuilder()
    var quote: Char? = null
    // Quotes toggle a mode that keeps whitespace and are themselves dropped, with no escapes:
    // `python -c "print(1)"` gives ["python","-c","print(1)"], and '' adds nothing.
    command.forEach { char ->
      when {
        quote != null -> if (char == quote) quote = null else current.append(char)
        char == '\'' || char == '"' -> quote = char
        char.isWhitespace() ->
          if (current.isNotEmpty()) {
            parts.add(current.toString())
            current.clear()
          }
        else -> current.append(char)
      }
    }
    if (current.isNotEmpty()) parts.add(current.toString())
    return parts
  }

  private val ENV_ASSIGNMENT = Regex("^[A-Za-z_][A-Za-z0-9_]*=.*")
}
