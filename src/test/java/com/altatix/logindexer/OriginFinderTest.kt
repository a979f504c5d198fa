/*
 * Tests how OriginFinder orders candidates that match one template equally: three Java files with
 * different log calls and folders, plus a Python f-string. The checks use a logger, a level,
 * folder and extension hints, a limit, and an empty message.
 */
package com.altatix.logindexer

import com.altatix.codeindexer.Indexer
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OriginFinderTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `ranks equal scores by logger, then level, then folder, and applies the hints`() {
        for ((path, call) in listOf("x/com/shop/OrderService.java" to "debug", "y/com/other/Billing.java" to "info", "z/Cart.java" to "warn")) {
            root.resolve(path).apply { parent.createDirectories() }.writeText("class A {\n  void f(int id) {\n    log.$call(\"Order {} shipped\", id);\n  }\n}\n")
        }
        root.resolve("app.py").writeText("logging.error(f\"Order {n} shipped\")\n")
        val db = SqliteDatabase(root.resolve(".logindex.db"))
        Indexer.run(db, root, listOf(LogIndexer))
        val finder = OriginFinder(LogIndexRepository(db), root)
        fun first(line: String, hints: RunHints = RunHints.NONE) = finder.find(OriginQuery(line, hints = hints)).map { "${it.file} ${it.reason} ${it.exact}" }.take(2)

        // The abbreviated logger points to com/shop, so OrderService wins; the info call then wins
        // on level.
        assertEquals(listOf("x/com/shop/OrderService.java logger true", "y/com/other/Billing.java level false"), first("10:00:00.123 [main] INFO c.s.OrderService - Order 17 shipped"))
        assertEquals(listOf("z/Cart.java level true", "app.py template false"), first("WARN Order 17 shipped"))
        assertEquals("y/com/other/Billing.java module true", first("Order 17 shipped", RunHints(folders = listOf("y"))).first())
        // The py extension hint leaves only the Python file.
        assertEquals(listOf("app.py template true"), first("Order 17 shipped", RunHints(extensions = setOf("py"))))
        assertEquals(1, finder.find("Order 17 shipped", limit = 1).size)
        // A prefix with no message after it matches nothing.
        assertEquals(emptyList<Any>(), finder.find("10:00:00.123 [main] INFO c.s.OrderService - "))
    }
}
