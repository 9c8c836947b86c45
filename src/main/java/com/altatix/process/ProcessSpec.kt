package com.altatix.process

import java.nio.file.Path

/** A process to run: its [command], the folder it starts in, and whether stderr joins stdout. */
data class ProcessSpec(
    val command: List<String>,
    val workingDirectory: Path? = null,
    val redirectErrorStream: Boolean = false,
)
