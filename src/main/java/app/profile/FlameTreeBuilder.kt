package app.profile

import com.altatix.profiler.flame.ProfileStats
import com.altatix.profiler.flame.StatsCall
import com.altatix.profiler.flame.StatsFunction

/**
 * Builds a top-down call tree (flamegraph-ready) from a [ProfileStats].
 *
 * Stats are caller-keyed, so the caller edges are inverted for downward traversal.
 * Edges below [minFraction] of the total, or deeper than [maxDepth], are folded into a
 * single "…" node per parent.
 *
 * Pure function: no I/O, no coroutines.
 */
class FlameTreeBuilder(
    private val minFraction: Double = 0.005,
    private val maxDepth: Int = 64,
) {
    fun buildTree(stats: ProfileStats): ProfileNode {
        val fns = stats.functions
        val n = fns.size

        // Invert caller-keyed edges into per-node children edges (caller index).
        // children[callerIndex] = list of (calleeFunctionIndex, callerEdge).
        val children = Array(n) { mutableListOf<Pair<Int, StatsCall>>() }
        fns.forEachIndexed { idx, fn ->
            fn.callers.forEach { edge ->
                if (edge.caller in 0 until n) {
                    children[edge.caller].add(idx to edge)
                }
            }
        }

        // A non-positive reported total falls back to the sum of self time, so pruning still has a
        // scale.
        val captureTotal = stats.total.takeIf { it > 0.0 } ?: fns.sumOf { it.own }
        val pruneThreshold = captureTotal * minFraction

        val root = ProfileNode(name = "all", file = "", line = 0, total = captureTotal)
        if (fns.isEmpty() || captureTotal <= 0.0) return root

        // Roots: no non-self caller, sorted by cumulative descending; fall back to max-cumulative.
        val rootIndices = run {
            val noCallers = fns.indices.filter { idx ->
                fns[idx].callers.none { it.caller in 0 until n && it.caller != idx }
            }
            noCallers
                .sortedWith(compareByDescending { fns[it].cumulative })
                .ifEmpty { listOfNotNull(fns.indices.maxByOrNull { fns[it].cumulative }) }
        }

        val topLevel = rootIndices.map { (it to fns[it].cumulative) to fns[it].calls }
        expand(root, topLevel, fns, children, pruneThreshold, HashSet(), 0)
        return root
    }

    // DFS over candidates ((functionIndex, contribution), calls). The path-ancestor set guards cycles.
    private fun expand(
        parent: ProfileNode,
        candidates: List<Pair<Pair<Int, Double>, Long>>,
        fns: List<StatsFunction>,
        children: Array<MutableList<Pair<Int, StatsCall>>>,
        pruneThreshold: Double,
        inPath: MutableSet<Int>,
        depth: Int,
    ) {
        var elidedCount = 0
        var elidedTotal = 0.0
        for ((key, calls) in candidates.sortedWith(compareByDescending { it.first.second })) {
            val (idx, contrib) = key
            // Non-positive shares are dropped outright and not counted in the "…" node.
            if (contrib <= 0.0) continue
            // Folded candidates are never expanded, so their whole subtree collapses into the "…"
            // total.
            if (contrib < pruneThreshold || depth >= maxDepth) {
                elidedCount++
                elidedTotal += contrib
                continue
            }
            val fn = fns[idx]
            // factor: contrib is the share of fn's cumulative attributed to this parent edge.
            val childFactor = if (fn.cumulative > 0.0) contrib / fn.cumulative else 0.0
            val node = ProfileNode(fn.name, fn.file, fn.line, contrib, fn.own * childFactor, calls)
            parent.children.add(node)
            // Only ancestors on the current path are blocked, so sibling subtrees can still repeat
            // a function. Removing it afterwards is required.
            inPath.add(idx)
            val next = children[idx]
                .filter { (callee, _) -> callee !in inPath }
                .map { (callee, edge) -> (callee to edge.cumulative * childFactor) to edge.calls }
            expand(node, next, fns, children, pruneThreshold, inPath, depth + 1)
            inPath.remove(idx)
        }
        if (elidedCount > 0) {
            parent.children.add(ProfileNode("\u2026", "", 0, elidedTotal, elidedTotal, 0L, elidedCount))
        }
    }
}
