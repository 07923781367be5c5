// Stand-in for the host program's SQLite access: one database file, its schema's tables created
// on open, and Exposed transactions to read and write in.
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

class SqliteDatabase private constructor(private val database: Database) {

    class Schema(val version: Int, val tables: List<Table>, val name: String)

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    companion object {
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val config = SQLiteConfig().apply {
                setBusyTimeout(10_000)
                setJournalMode(SQLiteConfig.JournalMode.WAL)
            }
            val source = SQLiteDataSource(config).apply { url = "jdbc:sqlite:$path" }
            val database = Database.connect(
                source,
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            return SqliteDatabase(database).also { db ->
                db.write { SchemaUtils.create(*schema.tables.toTypedArray()) }
            }
        }
    }
}

/** The JDBC connection under a transaction, for hand-written SQL. */
val JdbcTransaction.jdbc: Connection get() = connection.connection as Connection

/** Runs [sql] with [values] bound as its parameters, and maps every row. */
fun <T> query(connection: Connection, sql: String, vararg values: Any?, map: (ResultSet) -> T): List<T> =
    connection.prepareStatement(sql).use { statement ->
        values.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
        statement.executeQuery().use { rows ->
            buildList { while (rows.next()) add(map(rows)) }
        }
    }
