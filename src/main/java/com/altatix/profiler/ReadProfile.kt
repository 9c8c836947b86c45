package com.altatix.profiler

import app.profile.ProfileNode

/**
 * A profile as read from one source: its call tree, the per-function totals, how many processes
 * contributed to it, whether its tree is already folded, and an optional note.
 */
data class ReadProfile(
    val root: ProfileNode,
    val functions: List<FunctionTotals>,
    val processes: Int,
    val alreadyFolded: Boolean = false,
    val note: String? = null,
)
