/*
 * End-to-end tests of run. Each test builds a small tree in a temporary root, indexes it, and
 * checks the printed lines of `templates` and `origin`. Further tests reindex after edits and
 * deletions and check that wrong calls are refused.
 */
package com.altatix.logindexer

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MainTest {
    @TempDir
    lateinit var root: Path

    private val service = "src/main/java/com/shop/OrderService.java"

    private fun write(path: String, text: String) =
        root.resolve(path).apply { parent.createDirectories() }.writeText(text)

    private fun origin(vararg lines: String): List<String> {
        write(".app.log", lines.joinToString("\n"))
        return run(listOf("origin", "$root", "$root/.app.log", "1"))
    }

    private fun indexed() {
        write(
            service,
            """
            package com.shop;

            class OrderService {
                void ship(int id) {
                    log.info("Order {} shipped", id);
                    if (id < 0) throw new IllegalStateException("Negative order id " + id);
                }
            }
            """.trimIndent(),
        )
        write("jobs/retry.py", "def go(x):\n    logging.warning(f\"Retrying job {x} now\")\n")
        // Three templates: the Java file's log call and exception message, plus the Python
        // warning.
        assertEquals(listOf("3 log templates"), run(listOf("index", "$root")))
    }

    @Test
    fun `index then templates lists a file's templates`() {
        indexed()
        assertEquals(
            listOf("5\tinfo\tOrder {} shipped", "6\tIllegalStateException\tNegative order id {id}"),
            run(listOf("templates", "$root", service)),
        )
    }

    @Test
    fun `origin finds the template of a printed line`() {
        indexed()
        val line = "2026-12-10T10:00:00.123Z  INFO 4242 --- [main] c.s.OrderService : Order 17 shipped"
        assertEquals("$service:5\t12\ttemplate\texact\tOrder {} shipped", origin(line).first())
    }

    @Test
    fun `origin resolves a stack trace by its frame`() {
        indexed()
        val found = origin("java.lang.IllegalStateException: Negative order id -3", "\tat com.shop.OrderService.ship(OrderService.java:6)")
        // The frame's file and line win over the message, so the source line itself is returned
        // with score 0 and reason stack-frame.
        assertEquals("$service:6\t0\tstack-frame\texact\tif (id < 0) throw new IllegalStateException(\"Negative order id \" + id);", found.first())
    }

    @Test
    fun `origin reads a file edited after indexing at its new line`() {
        indexed()
        write("jobs/retry.py", "import logging\n\n\ndef go(x):\n    logging.warning(f\"Retrying job {x} now\")\n")
        assertEquals(listOf("jobs/retry.py:5\t15\ttemplate\texact\tRetrying job {x} now"), origin("Retrying job 9 now"))
    }

    @Test
    fun `indexing again replaces a changed file's templates and drops a removed file's`() {
        indexed()
        write("jobs/retry.py", "def go(x):\n    logging.warning(f\"Retrying job {x} now\")\n    logging.error(\"Gave up on job\")\n")
        root.resolve(service).deleteExisting()
        // Two templates remain: the deleted Java file's two are dropped, and the Python file now
        // has two.
        assertEquals(listOf("2 log templates"), run(listOf("index", "$root")))
        assertEquals(listOf("2\twarning\tRetrying job {x} now", "3\terror\tGave up on job"), run(listOf("templates", "$root", "jobs/retry.py")))
        // A deleted file lists nothing rather than failing.
        assertEquals(emptyList<String>(), run(listOf("templates", "$root", service)))
    }

    @Test
    fun `a wrong call is refused`() {
        // Refused before any index exists.
        assertThrows<UsageException> { run(listOf("templates", "$root", service)) }
        indexed()
        assertThrows<UsageException> { run(listOf("bogus", "$root")) }
        write(".app.log", "one line")
        assertThrows<UsageException> { run(listOf("origin", "$root", "$root/.app.log", "2")) }
    }
}
