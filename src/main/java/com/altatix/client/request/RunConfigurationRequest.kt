package com.altatix.client.request

/** A run to start: what it launches, under which label and with which extra environment. */
data class RunConfigurationRequest(
    val label: String,
    val launch: RunLaunch,
    val type: String = "",
    val env: Map<String, String> = emptyMap(),
    val toolchain: String? = null,
)

/** How a run starts: mode "exec" runs [executable] with [args], mode "shell" runs [command] with `sh -c`. */
data class RunLaunch(
    val mode: String,
    val executable: String? = null,
    val args: List<String> = emptyList(),
    val command: String? = null,
)
