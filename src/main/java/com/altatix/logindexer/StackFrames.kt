package com.altatix.logindexer

/**
 * Extracts (file, line) frames from common stack-trace formats so multi-line
 * error blocks can be anchored to actual code.
 */
object StackFrames {
    // JVM — "at pkg.Class.method(File.java:20)", optionally with a "module/" prefix.
    private val JVM = Regex("""^\s*at\s+(?:[\w.$-]+/+)?([\w$.<>]+)\.[\w$<>-]+\(([\w$.-]+\.\w+):(\d+)\)""")

    // Node/V8 — "at Type.method (path.ts:10:20)" or "at path.ts:10:20"
    private val NODE = Regex("""^\s*at\s+(?:.*?\()?(?:file://)?([^\s():]+?\.[A-Za-z]{1,5}):(\d+):\d+\)?\s*$""")

    // Python — 'File "path", line 10, in func'
    private val PYTHON = Regex("""^\s*File "([^"]+)", line (\d+)""")

    // Go — "path/file.go:10 +0x1a"
    private val GO = Regex("""^\s*(/?[^\s:]+\.go):(\d+)(?:\s+\+0x[0-9a-f]+)?\s*$""")

    /**
     * `(offset, frame)` pairs, offsets are line indices within [lines].
     * Python frames follow all other frames, in reversed order.
     */
    fun parse(lines: List<String>): List<Pair<Int, StackFrame>> {
        val frames = mutableListOf<Pair<Int, StackFrame>>()
        // Python frames are held apart so they can be reversed before being appended.
        val python = mutableListOf<Pair<Int, StackFrame>>()
        // Checks run in a fixed order and the first match wins, so each line yields at most one
        // frame.
        lines.forEachIndexed { offset, line ->
            JVM.find(line)?.let {
                // "com.foo.Bar" gives "com/foo"; a class without a package gives "", which suffix
                // treats as no package.
                val pkg = it.groupValues[1].substringBeforeLast('.', "").replace('.', '/')
                // A line number beyond Int range makes toInt throw out of parse.
                frames += offset to StackFrame(it.groupValues[2], it.groupValues[3].toInt(), pkg)
                return@forEachIndexed
            }
            PYTHON.find(line)?.let {
                python += offset to StackFrame(it.groupValues[1], it.groupValues[2].toInt())
                return@forEachIndexed
            }
            NODE.find(line)?.let {
                if (!it.groupValues[1].startsWith("node:"))
                    frames += offset to StackFrame(it.groupValues[1], it.groupValues[2].toInt())
                return@forEachIndexed
            }
            GO.find(line)?.let {
                frames += offset to StackFrame(it.groupValues[1], it.groupValues[2].toInt())
            }
        }
        // Python emits outermost-first; reverse to innermost-first like the rest.
        return frames + python.asReversed()
    }
}
