/*
 * Unit tests of the rules the origin search rests on. They cover splitting runtime prefixes off
 * log lines, placeholders and words in templates, in-order scoring, stack frame parsing, logger
 * and level matching, and hints from how the program was run.
 */
package com.altatix.logindexer

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    @Test
    fun `LogLine splits runtime prefixes and keeps unknown lines whole`() {
        val spring = "2026-12-10T10:00:00.123Z  INFO 4242 --- [shop] [           main] c.s.OrderService                         : Order 17 shipped"
        // The level is lower-cased and the logger is taken from the prefix; the padded thread name
        // does not get in the way.
        assertEquals(LogLine("Order 17 shipped", "info", "c.s.OrderService"), LogLine.parse(spring))
        assertEquals(LogLine("Cart emptied", "warn", "com.shop.Cart"), LogLine.parse("17:01:02.003 [worker-1] WARN  com.shop.Cart - Cart emptied"))
        // A service-name column before the usual prefix is skipped too.
        assertEquals(LogLine("Cart emptied", "error", "com.shop.Cart"), LogLine.parse("api  │ 17:01:02.003 [main] ERROR com.shop.Cart - Cart emptied"))
        val json = """{"level":"INFO","logger":"com.shop.Cart","msg":"Cart emptied"}"""
        // A JSON line is not taken apart: the whole line is the message.
        assertEquals(LogLine(json, null, null), LogLine.parse(json))
        assertEquals(LogLine("Cart emptied", null, null), LogLine.parse("Cart emptied"))
    }

    @Test
    fun `placeholders, literal escapes, words and in-order matching`() {
        // Printf specifiers, even with width and precision, end a fixed piece.
        assertEquals(listOf("Took ", " ms for "), Placeholders.fixed("Took %5.2f ms for %s").map { it.text })
        assertEquals(2, Placeholders.split("User {} logged in {0}").placeholders)
        assertEquals(listOf("Hi ", ", you have ", " items"), Placeholders.fixed("Hi \${name}, you have \$count items").map { it.text })
        // Doubled %% and doubled braces are literal, so they stay in the fixed text and only the
        // bare {} counts.
        assertEquals(TemplateShape(listOf(FixedText("100% done {x} ", false, true)), 1), Placeholders.split("100%% done {{x}} {}"))
        // Words are lower-cased, and words stuck to a placeholder are left out.
        assertEquals(listOf("order", "shipped"), TemplateWords.ofTemplate("Order {}_id shipped in batch{}"))
        assertEquals(15, TemplateMatcher.score("Order {} shipped to {}", "Order 17  shipped to Bob"))
        // Fixed pieces out of order give 0.
        assertEquals(0, TemplateMatcher.score("shipped {} Order", "Order 17 shipped"))
    }

    @Test
    fun `StackFrames reads JVM, Node, Python and Go frames`() {
        val frames =
            StackFrames.parse(
                listOf(
                    "\tat app//com.shop.OrderService.ship(OrderService.java:11)",
                    "    at Cart.add (/srv/app/src/cart.ts:10:5)",
                    "    at Module._compile (node:internal/modules/cjs/loader:1105:14)",
                    "  File \"/app/main.py\", line 3, in <module>",
                    "  File \"/app/jobs.py\", line 10, in run",
                    "\t/home/u/shop/cart.go:42 +0x1d",
                ),
            )
        // Each frame comes with the index of its input line. Python frames come innermost first (4
        // before 3), and the Node internal frame is dropped. The JVM frame keeps its package as a
        // folder, without the app// prefix.
        val expected =
            listOf(
                0 to StackFrame("OrderService.java", 11, "com/shop"),
                1 to StackFrame("/srv/app/src/cart.ts", 10),
                5 to StackFrame("/home/u/shop/cart.go", 42),
                4 to StackFrame("/app/jobs.py", 10),
                3 to StackFrame("/app/main.py", 3),
            )
        assertEquals(expected, frames)
    }

    @Test
    fun `LoggerNames and Levels`() {
        assertTrue(LoggerNames.matches("c.s.OrderService", "src/main/java/com/shop/OrderService.java"))
        assertFalse(LoggerNames.matches("com.shop.OrderService", "src/main/java/com/other/OrderService.java"))
        // A nested class name matches the outer class's file.
        assertTrue(LoggerNames.matches("com.shop.OrderService\$Inner", "src/main/java/com/shop/OrderService.java"))
        assertEquals("error", Levels.ofCall("IllegalStateException"))
        assertEquals(null, Levels.ofCall("log"))
    }

    @Test
    fun `RunHints from the working directory, the command and the toolchain`() {
        val root = Path.of("/work/repo")
        // The Gradle task :api:web:bootRun adds services/api/web ahead of the working directory,
        // and the Gradle wrapper gives the JVM extensions.
        assertEquals(RunHints(listOf("services/api/web", "services"), setOf("kt", "kts", "java", "scala", "groovy")), RunHints.of(root, "services", listOf("./gradlew", ":api:web:bootRun"), null))
        assertEquals(emptyList<String>(), RunHints.of(root, "/elsewhere", listOf("node", "app.js"), null).folders)
        // The toolchain outweighs the npm command.
        assertEquals(setOf("py"), RunHints.of(root, null, listOf("npm", "start"), "python").extensions)
    }
}
