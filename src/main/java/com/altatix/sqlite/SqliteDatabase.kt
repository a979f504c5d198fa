package com.altatix.sqlite

import java.nio.file.Path
import java.sql.Connection
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One SQLite file, read and written through Exposed transactions. */
class SqliteDatabase(file: Path) {
    /**
     * The SQLite driver creates the file on first connection when it is missing.
     */
    private val database = Database.connect("jdbc:sqlite:$file", "org.sqlite.JDBC")

    /** Runs [block] in a transaction and returns its result. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database, statement = block)

    /** Runs [block] in one transaction that commits when it returns, and returns its result. */
    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database, statement = block)
}

/** The transaction's JDBC connection. */
val JdbcTransaction.jdbc: Connection
    get() = connection.connection as Connection

/** Inserts every one of [rows] into [columns] of [table] as one batch; [values] gives a row's values in column order. */
fun <T> JdbcTransaction.insertAll(
    table: Table,
    columns: List<Column<*>>,
    rows: List<T>,
    values: (T) -> Array<Any?>,
) {
    // An empty list prepares no statement.
    if (rows.isEmpty()) return
    // Values go in as bound parameters and are never spliced into the SQL.
    val sql = "INSERT INTO ${identity(table)} (${columns.joinToString { identity(it) }}) VALUES (${columns.joinToString { "?" }})"
    jdbc.prepareStatement(sql).use { statement ->
        for (row in rows) {
            // JDBC parameters count from 1.
            values(row).forEachIndexed { index, value -> statement.setObject(index + 1, value) }
            statement.addBatch()
        }
        // Sent as one batch. The caller's transaction decides when it commits.
        statement.executeBatch()
    }
}

/** Runs [sql] with [args] bound in order, mapping each result row with [map]. */
fun <T> Connection.query(
    sql: String,
    args: Array<Any?>,
    map: (ResultSet) -> T,
): List<T> =
    prepareStatement(sql).use { statement ->
        args.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
        // Each row is mapped while the result set is open, so map must not keep the ResultSet.
        statement.executeQuery().use { result ->
            val rows = ArrayList<T>()
            while (result.next()) rows += map(result)
            rows
        }
    }
