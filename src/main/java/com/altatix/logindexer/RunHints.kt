/*
 * Derives hints for a run: folder prefixes relative to a root, and the source file extensions for
 * the detected ecosystem. The command's first word, stripped of any path, maps to a family name. A
 * toolchain that names a known family overrides it. For Gradle runs, task paths in the arguments
 * add project folders under the working directory.
 */
package com.altatix.logindexer

import java.nio.file.Path

data class RunHints(
    val folders: List<String> = emptyList(),
    val extensions: Set<String> = emptySet(),
) {
    companion object {
        val NONE = RunHints()

        private val JVM  = setOf("kt", "kts", "java", "scala", "groovy")
        private val JS   = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs", "vue", "svelte", "html")

        private val FAMILIES = mapOf(
            "gradle" to JVM, "maven" to JVM, "jvm" to JVM, "java" to JVM, "kotlin" to JVM,
            "node" to JS, "npm" to JS, "pnpm" to JS, "yarn" to JS, "bun" to JS, "deno" to JS,
            "python" to setOf("py"), "uv" to setOf("py"), "poetry" to setOf("py"),
            "go" to setOf("go"),
            "cargo" to setOf("rs"),
        )

        private val PROGRAMS = mapOf(
            "gradle" to "gradle", "gradlew" to "gradle", "gradlew.bat" to "gradle",
            "mvn" to "maven", "mvnw" to "maven",
            "java" to "jvm", "kotlin" to "jvm",
            "node" to "node", "npm" to "node", "npx" to "node", "pnpm" to "node",
            "yarn" to "node", "bun" to "node", "deno" to "node", "tsx" to "node", "ts-node" to "node",
            "python" to "python", "python3" to "python", "uv" to "python", "poetry" to "python", "pytest" to "python",
            "go" to "go",
            "cargo" to "cargo",
        )

        /**
         * Accepts only paths with at least one inner colon, so ":app:core:test" captures
         * "app:core:test" while a bare "test" is ignored.
         */
        private val GRADLE_PATH = Regex("""^:?([\w.-]+(?::[\w.-]+)+)$""")

        fun of(root: Path, workingDirectory: String?, command: List<String>, toolchain: String?): RunHints {
            val folders = mutableListOf<String>()
            val cwd = workingDirectory?.takeIf { it.isNotBlank() }?.let { root.relative(it) }

            val program = command.firstOrNull()
                ?.substringAfterLast('/')?.substringAfterLast('\\')
                ?.let(PROGRAMS::get)
            // A toolchain such as "Maven" is lowercased to "maven" and wins over the program; an
            // unknown toolchain falls back to the program's family.
            val chain = toolchain?.lowercase()?.takeIf(FAMILIES::containsKey) ?: program

            // Checking the program too keeps Gradle task folders when a gradlew command runs under
            // a different toolchain.
            if (chain == "gradle" || program == "gradle") {
                command.drop(1)
                    .mapNotNull { GRADLE_PATH.matchEntire(it)?.groupValues?.get(1) }
                    .map { it.split(':').dropLast(1).joinToString("/") }
                    .filter { it.isNotEmpty() }
                    .forEach { folders += listOfNotNull(cwd, it).joinToString("/") }
            }

            // The working directory goes after the task folders, and distinct() removes repeats.
            if (cwd != null) folders += cwd

            return RunHints(folders.distinct(), chain?.let(FAMILIES::get).orEmpty())
        }

        // Path relative to this root with '/' separators; null when outside the root or equal to it.
        private fun Path.relative(path: String): String? {
            val resolved = resolve(path).normalize()
            val base = normalize()
            if (!resolved.startsWith(base)) return null
            return base.relativize(resolved).toString().replace('\\', '/').ifEmpty { null }
        }
    }
}
