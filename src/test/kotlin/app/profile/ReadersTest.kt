/*
 * Checks how a sampler kind is picked from a toolchain, a command line and a fallback, and how
 * each profile reader turns its format into a tree of ProfileNode with a self-time map keyed by
 * (function, file, line). Most tests write their input into the per-test folder `dir`, call one
 * reader or shaping step, and compare totals and names against hand-worked numbers. Some readers
 * also return how many files or processes they read, and the tests pass missing or malformed files
 * beside real ones to show those are skipped. The pprof input is built in memory from small
 * protobuf helpers and gzipped before it is written.
 */
package app.profile

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.profiler.SamplerKind
import com.altatix.profiler.flame.ProfileStats
import com.altatix.profiler.flame.StatsCall
import com.altatix.profiler.flame.StatsFunction
import com.altatix.profiler.golang.PprofReader
import com.altatix.profiler.nativeprof.MacSampleReader
import com.altatix.profiler.node.SourceMapDecoder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.zip.GZIPOutputStream

/** The rules that the samplers' readers and the profile's shaping rest on. */
class ReadersTest {
    /**
     * JUnit injects a fresh temporary directory for each test method and deletes it afterwards, so
     * files written by one test never reach another.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the sampler is chosen from the toolchain, then the executable, then the fallback`() {
        // Local helper so each case reads as toolchain, then the command words, then an optional
        // fallback.
        fun pick(toolchain: String?, vararg args: String, fallback: SamplerKind? = null) =
            SamplerResolver.resolveSampler(toolchain, args.toList(), fallback)
        assertEquals(SamplerKind.PPROF, pick("go", "go", "test", "./..."))
        assertEquals(SamplerKind.PERF, pick(null, "go", "run", ".", fallback = SamplerKind.PERF))
        // The command is `go run` even though a later word is `test`, so Go's own sampler is not
        // chosen and the fallback wins.
        assertEquals(SamplerKind.PERF, pick("go", "go", "run", "main.go", "test", fallback = SamplerKind.PERF))
        // The leading `FOO=1` environment assignment is passed over, and a versioned interpreter
        // given by full path still counts as Python.
        assertEquals(SamplerKind.CPROFILE, pick(null, "FOO=1", "/usr/bin/python3.11", "app.py"))
        assertEquals(SamplerKind.JFR, pick(null, "mvnw.cmd", "test"))
        assertEquals(SamplerKind.V8, pick("npm", "anything"))
        assertEquals(SamplerKind.SAMPLE, pick(null, "cargo", "run"))
        assertEquals(SamplerKind.PERF, pick("rust", "./target/app", fallback = SamplerKind.PERF))
        // With no toolchain, no arguments and no fallback, the expected kind is CPROFILE.
        assertEquals(SamplerKind.CPROFILE, pick(null))
        // A shell-mode launch is resolved from its command string, which has an environment prefix
        // and a quoted script name containing a space.
        val shell = RunConfigurationRequest("x", RunLaunch(mode = "shell", command = "FOO=1 node 'my app.js'"))
        assertEquals(SamplerKind.V8, SamplerResolver.resolveSampler(shell, null))
    }

    @Test
    fun `the pstats tree follows caller edges and folds small ones`() {
        // Each StatsCall refers to a caller by its index in the function list. Index 0 is main,
        // and loop names both main and itself (index 3) as callers.
        val stats = ProfileStats(
            10.0,
            listOf(
                StatsFunction("app.py", 1, "main", 1, 1.0, 10.0, emptyList()),
                StatsFunction("app.py", 5, "work", 2, 6.0, 6.0, listOf(StatsCall(0, 2, 6.0))),
                StatsFunction("app.py", 9, "tiny", 1, 0.01, 0.01, listOf(StatsCall(0, 1, 0.01))),
                StatsFunction("app.py", 12, "loop", 1, 3.0, 3.0, listOf(StatsCall(0, 1, 3.0), StatsCall(3, 1, 3.0))),
            ),
        )
        // The tree root has main as its only child, since main has no callers.
        val main = FlameTreeBuilder().buildTree(stats).children.single()
        assertEquals("main", main.name)
        // work (6.0) and loop (3.0) stay as children. tiny, at 0.01 out of a total of 10.0, is
        // folded into a "…" node carrying its time.
        assertEquals(listOf("work" to 6.0, "loop" to 3.0, "…" to 0.01), main.children.map { it.name to it.total })
        // The call count comes from the StatsCall edge, here 2.
        assertEquals(2L, main.children[0].calls)
        // The recursive edge of loop into itself is not followed.
        assertEquals(emptyList<ProfileNode>(), main.children[1].children)
    }

    @Test
    fun `the mapper prunes small frames and resolves files against the folder`() {
        Files.createDirectories(dir.resolve("src/com/example"))
        Files.writeString(dir.resolve("src/com/example/Foo.kt"), "")
        // Of the root's 100.0, the Foo frame keeps 98.0, while dep (0.2) and timer (0.1) are small
        // enough to be pruned.
        val root = ProfileNode("all", "", 0, total = 100.0)
        val main = root.getOrAddChild("main", "$dir/app.py", 1).apply { total = 99.0 }
        // The file is given as a bare package-like path with no extension, and it must be resolved
        // to the Kotlin file created under src in the folder.
        main.getOrAddChild("com.example.Foo.bar", "com/example/Foo", 3).apply { total = 98.0 }
        main.getOrAddChild("dep", "$dir/node_modules/dep/index.js", 2).apply { total = 0.2 }
        main.getOrAddChild("timer", "node:internal/timers", 0).apply { total = 0.1 }
        val mapper = ProfileMapper(dir)
        // pruneTree runs before toFrameResponse, and main is the one frame under the root.
        val frame = mapper.toFrameResponse(mapper.pruneTree(root)).children.single()
        assertEquals("app.py", frame.file)
        // A resolved source file gets a relative file and no url. The folded node has neither.
        assertEquals(listOf("src/com/example/Foo.kt" to null, null to null), frame.children.map { it.file to it.url })
        // The folded node sits at depth 2, below main.
        assertEquals(listOf("…" to 2), frame.children.drop(1).map { it.name to it.depth })
        // The folded node's total is the sum of the pruned siblings: 0.2 + 0.1 = 0.3.
        assertEquals(0.3, frame.children[1].total, 1e-9)
        // A file under node_modules is given only as a url holding the absolute path, not as a
        // source file.
        val dep = mapper.toFunctionResponse("dep", "$dir/node_modules/dep/index.js", 2, 0.0, 0.2, 0)
        assertEquals(null to "$dir/node_modules/dep/index.js", dep.file to dep.url)
        // A `node:` internal module name is kept as the url unchanged.
        assertEquals("node:internal/timers", mapper.toFunctionResponse("t", "node:internal/timers", 0, 0.0, 0.1, 0).url)

        // Self times of 50, 30, 0.1 and 0 against a total of 100.
        val functions = listOf(50.0, 30.0, 0.1, 0.0).map { mapper.toFunctionResponse("f$it", "", 0, 0.0, it, 0) }
        val (top, omitted, fraction) = mapper.summarizeFunctions(functions, 100.0)
        assertEquals(listOf(50.0, 30.0), top.map { it.self })
        // Only the 0.1 entry counts as omitted, so the count is 1 and the fraction is 0.1 / 100 =
        // 0.001. The zero entry adds to neither.
        assertEquals(1 to 0.001, omitted to fraction)
    }

    @Test
    fun `speedscope sampled and evented profiles add up per frame`() {
        val file = dir.resolve("1.speedscope.json")
        // The sampled profile gives work weights 2 and 1 via "x.py"'s frame, and its middle sample
        // has a non-numeric weight. The evented one opens main at 0 and work at 1, then closes
        // work at 4 and main at 5.
        Files.writeString(
            file,
            """{"shared": {"frames": [{"name": "main", "file": "app.py", "line": 1},
                  {"name": "work", "file": "app.py", "line": 5}, {"name": "", "file": "x.py", "line": 2}]},
               "profiles": [
                 {"type": "sampled", "samples": [[0, 1], [0, 1], [0, 2]], "weights": [2, "x", 1]},
                 {"type": "evented", "events": [{"type": "O", "frame": 0, "at": 0}, {"type": "O", "frame": 1, "at": 1},
                   {"type": "C", "frame": 1, "at": 4}, {"type": "C", "frame": 0, "at": 5}]}]}""",
        )
        // The missing file in the list is skipped rather than failing the whole read.
        val (root, self) = ProfileParser.collectProfiles(listOf(file, dir.resolve("missing.json")))
        // Total 8 = sampled weights 2 + 1, with the "x" weight adding nothing, plus the evented
        // span from 0 to 5.
        assertEquals(8.0, root.total)
        // work gets 2 sampled plus 3 evented (from 1 to 4), giving 5. main gets the uncovered
        // evented time 0–1 and 4–5, giving 2. The frame with an empty name is reported as
        // "<unknown>".
        assertEquals(mapOf(Triple("work", "app.py", 5) to 5.0, Triple("main", "app.py", 1) to 2.0, Triple("<unknown>", "x.py", 2) to 1.0), self)
    }

    @Test
    fun `perf script stacks become a tree with source lines and no rust hashes`() {
        // Frames in each sample run from leaf to root. A source line under a frame supplies its
        // file and line.
        val text = """
            busy  1234  10.000: 10101010 cpu-clock:ppp:
            	    1139 work+0x10 (/tmp/busy)
              /src/busy.c:4
            	    1160 main+0x20 (/tmp/busy)
              /src/busy.c:10

            busy  1234  10.010: 10101010 cpu-clock:ppp:
            	    1160 demo::run::h0123456789abcdef+0x20 (/tmp/busy)
        """.trimIndent()
        // Each sample is weighted 1, so two samples give a total of 2.
        val (root, self) = PerfScriptParser.parsePerfScript(text)
        assertEquals(2.0, root.total)
        // The second stack's Rust hash suffix `::h…` is dropped from the name.
        assertEquals(listOf("main", "demo::run"), root.children.map { it.name })
        assertEquals(Triple("work", "/src/busy.c", 4), root.children[0].children.single().let { Triple(it.name, it.file, it.line) })
        assertEquals(mapOf(Triple("work", "/src/busy.c", 4) to 1.0, Triple("demo::run", "/tmp/busy", 0) to 1.0), self)
    }

    @Test
    fun `a macOS sample report gives counts per frame and self as count less children`() {
        val report = dir.resolve("1.sample.txt")
        // The thread line has count 5 and is not a frame. The frame counts are start 5, main 5 and
        // work 3. The "Total number in stack" section must not be read as part of the call graph.
        Files.writeString(
            report,
            """
            Analysis of sampling busy (pid 1)
            Call graph:
                5 Thread_123   DispatchQueue_1: com.apple.main-thread  (serial)
                + 5 start  (in dyld) + 1903  [0x1000]
                +   5 main  (in busy) + 20  [0x100003f80]  busy.c:10
                +     3 work  (in busy) + 12  [0x100003f00]  busy.c:4

            Total number in stack (recursive counted multiple times):
                +     9 ignored  (in busy)
            """.trimIndent(),
        )
        Files.writeString(dir.resolve("2.sample.txt"), "no call graph")
        // The second file has no call graph, so only one process is counted.
        val (root, self, processes) = MacSampleReader.readFiles(listOf(report, dir.resolve("2.sample.txt")))
        assertEquals(5.0 to 1, root.total to processes)
        // The `(in dyld)` image becomes the file, and with no `file:line` the line is 0.
        assertEquals(Triple("start", "dyld", 0), root.children.single().let { Triple(it.name, it.file, it.line) })
        // Self is the count minus the children's counts: main 5 − 3 = 2 and work 3 − 0 = 3. start
        // comes to 5 − 5 = 0 and does not appear in the map.
        assertEquals(mapOf(Triple("main", "busy.c", 10) to 2.0, Triple("work", "busy.c", 4) to 3.0), self)
    }

    @Test
    fun `a pprof profile is read into seconds and summarized into hotspots`() {
        val file = dir.resolve("cpu.pprof")
        // The reader is fed a gzipped protobuf, built by pprof() below.
        Files.write(file, gzip(pprof()))
        // Only the existing file is loaded. The missing one is skipped.
        val (root, self, loaded) = PprofReader.parseFiles(listOf(file, dir.resolve("missing.pprof")))
        assertEquals(1, loaded)
        // Nanoseconds become seconds: (30 + 10) ms = 0.04 s.
        assertEquals(0.04, root.total, 1e-12)
        assertEquals(listOf("main.main"), root.children.map { it.name })
        assertEquals(0.03, self.getValue(Triple("main.work", "main.go", 12)), 1e-12)
        assertEquals(0.01, self.getValue(Triple("main.main", "main.go", 5)), 1e-12)

        val summary = PprofSummarizer.summarizeFile(file)!!
        assertEquals(listOf("cpu", "seconds"), listOf(summary.selectedType, summary.unit))
        // Self shares of 30 and 10 ms out of 40 give 75 % and 25 %.
        assertEquals(listOf("main.work" to 75.0, "main.main" to 25.0), summary.hotspots.map { it.function to Math.round(it.selfPct).toDouble() })
        // main.main is on both stacks, so its cumulative share is 100 %.
        assertEquals(100.0, summary.hotspots[1].cumPct, 1e-9)
        // Selecting the "samples" type reports the count unit, with total samples 3 + 1 = 4.
        val counts = PprofSummarizer.summarize(pprof(), "samples", 10)!!
        assertEquals("count" to 4.0, counts.unit to counts.totalSamples)
        // Bytes that are not a profile give null rather than throwing.
        assertNull(PprofSummarizer.summarize("not a profile".toByteArray(), null, 10))
    }

    @Test
    fun `V8 cpu profiles weigh samples by their deltas and map bundled frames back to their sources`() {
        Files.writeString(dir.resolve("bundle.js"), "function main(){}\n\n    work()\n//# sourceMappingURL=bundle.js.map\n")
        Files.writeString(dir.resolve("bundle.js.map"), """{"version": 3, "sources": ["src/app.ts"], "mappings": "AAAA;;IAMA"}""")
        val url = dir.resolve("bundle.js").toUri().toString()
        val profile = dir.resolve("1.cpuprofile")
        Files.writeString(
            profile,
            """{"nodes": [
                 {"id": 1, "callFrame": {"functionName": "(root)", "url": "", "lineNumber": -1, "columnNumber": -1}, "children": [2, 4]},
                 {"id": 2, "callFrame": {"functionName": "main", "url": "$url", "lineNumber": 0, "columnNumber": 0}, "children": [3]},
                 {"id": 3, "callFrame": {"functionName": "work", "url": "$url", "lineNumber": 2, "columnNumber": 4}},
                 {"id": 4, "callFrame": {"functionName": "", "url": "node:internal/x", "lineNumber": 9, "columnNumber": 0}}],
               "samples": [3, 3, 2, 4], "timeDeltas": [1000, 2000, 500, 250]}""",
        )
        // bundle.js is passed as well, but only the .cpuprofile counts as a profile file.
        val (root, self, files) = ProfileParser.parseNodeCpuProfiles(listOf(profile, dir.resolve("bundle.js")))
        val source = dir.resolve("src/app.ts").toString()
        assertEquals(1, files)
        // Time deltas are in microseconds and credited to their sample's node: node 3 gets 1000 +
        // 2000, node 2 gets 500 and node 4 gets 250, for 3750 µs = 0.00375 s in total.
        assertEquals(0.00375, root.total, 1e-12)
        assertEquals(listOf("main", "<unknown>"), root.children.map { it.name })
        // main is mapped to its original source, and its total is its own 0.0005 s plus work's
        // 0.003 s.
        assertEquals(Triple(source, 1, 0.0035), root.children[0].let { Triple(it.file, it.line, it.total) })
        assertEquals(0.003, self.getValue(Triple("work", source, 7)), 1e-12)
        assertEquals(0.00025, self.getValue(Triple("<unknown>", "node:internal/x", 10)), 1e-12)
        // An inline map longer than 4 KB, as bundlers usually write it.
        val map = """{"version": 3, "sources": ["src/inline.ts"], "names": ["${"x".repeat(5000)}"], "mappings": "AACA"}"""
        // The map is embedded as a base64 data URL on the source-map comment line, and the
        // 5000-character name pushes it past 4 KB.
        Files.writeString(dir.resolve("inline.js"), "f()\n//# sourceMappingURL=data:application/json;base64,${Base64.getEncoder().encodeToString(map.toByteArray())}\n")
        assertEquals(dir.resolve("src/inline.ts").toString() to 2, SourceMapDecoder.decodeFile(dir.resolve("inline.js"))?.findOriginal(0, 0))
    }

    @Test
    fun `compile traces give the cost of units, headers and templates`() {
        Files.createDirectories(dir.resolve("build"))
        // In a.json, ExecuteCompiler lasts 5000 µs. The "B" phase Frontend event must be ignored,
        // or it would add 9000 µs. Each duration is in microseconds.
        Files.writeString(
            dir.resolve("build/a.json"),
            """{"traceEvents": [{"ph": "X", "name": "ExecuteCompiler", "dur": 5000}, {"ph": "X", "name": "Frontend", "dur": 3000},
                {"ph": "X", "name": "Backend", "dur": 1500}, {"ph": "B", "name": "Frontend", "dur": 9000},
                {"ph": "X", "name": "Source", "dur": 2500, "args": {"detail": "$dir/include/big.h"}},
                {"ph": "X", "name": "InstantiateClass", "dur": 400, "args": {"detail": "std::vector<int>"}}]}""",
        )
        Files.writeString(
            dir.resolve("build/b.json"),
            """{"traceEvents": [{"ph": "X", "name": "Frontend", "dur": 1000},
                {"ph": "X", "name": "Source", "dur": 1000, "args": {"detail": "$dir/include/big.h"}}]}""",
        )
        // compile_commands.json sits in the same build folder but must not be counted as a trace.
        Files.writeString(dir.resolve("build/compile_commands.json"), """{"traceEvents": [{"ph": "X", "name": "Frontend", "dur": 1}]}""")
        val profile = CompileTraceAnalyzer.profileDirectory(dir, dir)
        // Two units, 5.0 + 1.0 = 6.0 ms.
        assertEquals(2 to 6.0, profile.unitCount to profile.totalMs)
        // b.json has no ExecuteCompiler event and comes to 1.0 ms.
        assertEquals(listOf("build/a.json" to 5.0, "build/b.json" to 1.0), profile.units.map { it.unit to it.totalMs })
        val header = profile.headers.single()
        // The header is made relative to the folder and summed across units: 2500 + 1000 µs = 3.5
        // ms over 2 includes. The average of 1.75 ms is expected as 1.8.
        assertEquals(listOf("include/big.h", 3.5, 1.8, 2), listOf(header.header, header.totalMs, header.averageMs, header.count))
        assertEquals(listOf("std::vector<int>" to 0.4), profile.templates.map { it.name to it.totalMs })
    }

    /** A pprof profile: main.main (line 5) calls main.work (line 12); 30 ms in work, 10 ms in main. */
    private fun pprof(): ByteArray {
        // pprof string table, in which every name and type below is referenced by its index.
        val strings = listOf("", "samples", "count", "cpu", "nanoseconds", "main.main", "main.go", "main.work")
        fun function(id: Long, name: Long) = field(5, message(varint(1, id), varint(2, name), varint(4, 6), varint(5, 3)))
        // Location record with a single line entry that points to the function of the same id at
        // the given line.
        fun location(id: Long, line: Long) = field(4, message(varint(1, id), field(4, message(varint(1, id), varint(2, line)))))
        // The location ids are written as one packed field, and the two values are repeated field
        // 2 in sample-type order: count, then nanoseconds.
        fun sample(locations: List<Long>, count: Long, nanos: Long) =
            field(2, message(field(1, message(*locations.map { varintBytes(it) }.toTypedArray())), varint(2, count), varint(2, nanos)))
        // Two sample types, samples/count and cpu/nanoseconds. The first sample's stack lists work
        // (2) before its caller main (1), leaf first.
        return message(
            field(1, message(varint(1, 1), varint(2, 2))),
            field(1, message(varint(1, 3), varint(2, 4))),
            sample(listOf(2, 1), 3, 30_000_000),
            sample(listOf(1), 1, 10_000_000),
            location(1, 5), location(2, 12), function(1, 5), function(2, 7),
            *strings.map { field(6, it.toByteArray()) }.toTypedArray(),
        )
    }

    /**
     * Concatenates the encoded fields in order into one message body.
     */
    private fun message(vararg parts: ByteArray) = parts.fold(ByteArray(0)) { all, part -> all + part }
    /**
     * Tag with wire type 0 (varint), then the value.
     */
    private fun varint(number: Int, value: Long) = varintBytes((number shl 3).toLong()) + varintBytes(value)
    /**
     * Tag with wire type 2 (length-delimited), then the byte length, then the bytes.
     */
    private fun field(number: Int, bytes: ByteArray) = varintBytes((number shl 3 or 2).toLong()) + varintBytes(bytes.size.toLong()) + bytes

    /**
     * Base-128 varint with the low 7 bits first. For example, 300 is written as 0xAC then 0x02.
     */
    private fun varintBytes(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var rest = value
        // Each byte except the last carries the continuation bit 0x80.
        while (rest >= 0x80) {
            out.write((rest and 0x7f or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
        return out.toByteArray()
    }

    /**
     * `use` closes the gzip stream before toByteArray, so the gzip trailer is included in the
     * result.
     */
    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
}
