/*
 * Builds a throwaway Python project and a separate data folder, then creates the gym over them
 * through DefaultGymManager with a WorkspaceManager rooted at the project, so tests drive it as a
 * caller would. Property initializers and init blocks run in textual order, so the files are on
 * disk before gym is created. The store property opens the gym's SQLite file lazily, which lets
 * tests read answer keys the person never sees. The gym helper wraps construction, a blocking
 * coroutine scope and cleanup, and refused turns an expected WorkspaceException into its status
 * code.
 */
package com.altatix.codegym

import com.altatix.codegym.store.GymSchema
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows

/** A temporary folder of Python functions, with the gym wired over it as the host wires it. */
class TestGym(files: Map<String, String> = FOLDER) : AutoCloseable {
    val root: Path = Files.createTempDirectory("gym-folder")
    val data: Path = Files.createTempDirectory("gym-data")

    init {
        files.forEach { (path, text) -> write(path, text) }
    }

    val gym = DefaultGymManager.create(data, WorkspaceManager(root))

    /** The gym's own store, to read what the person cannot see (the keys). */
    val store by lazy { GymStore(SqliteDatabase.open(data.resolve("gym.db"), GymSchema.schema)) }

    /**
     * Throws a NullPointerException when the store holds no rep with this id, so a test stops at
     * the first missing rep.
     */
    fun stored(id: String): StoredRep = store.rep(id)!!

    /**
     * Creates any missing parent folders first, so nested paths such as shop/pricing.py can be
     * written into a fresh root; an existing file is overwritten.
     */
    fun write(path: String, text: String) {
        root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
    }

    /**
     * Deletes both temporary folders, which also removes the gym's database file under data.
     */
    override fun close() {
        root.toFile().deleteRecursively()
        data.toFile().deleteRecursively()
    }

    companion object {
        /**
         * The bands are checked from the top down, so 95 gives A, 80 gives B, 60 gives C and 10
         * gives F, the same cases the unittest in FOLDER asserts.
         */
        val GRADE = """
            def grade(score: int) -> str:
                if score >= 90:
                    return "A"
                if score >= 75:
                    return "B"
                if score >= 50:
                    return "C"
                return "F"
        """.trimIndent()

        val CLAMP = """
            def clamp(value: int, low: int, high: int) -> int:
                if value < low:
                    return low
                if value > high:
                    return high
                return value
        """.trimIndent()

        /**
         * The default project puts both functions in shop/pricing.py, separated by two blank
         * lines, and adds a unittest module that imports grade from it; the empty __init__.py
         * files make both folders packages.
         */
        val FOLDER = mapOf(
            "shop/__init__.py" to "",
            "shop/pricing.py" to "$GRADE\n\n\n$CLAMP\n",
            "tests/__init__.py" to "",
            "tests/test_grade.py" to """
                import unittest
                from shop.pricing import grade


                class GradeTest(unittest.TestCase):
                    def test_bands(self):
                        self.assertEqual(grade(95), "A")
                        self.assertEqual(grade(80), "B")
                        self.assertEqual(grade(60), "C")
                        self.assertEqual(grade(10), "F")
            """.trimIndent() + "\n",
        )
    }
}

/**
 * use closes the TestGym even when the block throws, and runBlocking lets the block call the gym's
 * suspending methods.
 */
fun gym(files: Map<String, String> = TestGym.FOLDER, block: suspend TestGym.() -> Unit) =
    TestGym(files).use { runBlocking { it.block() } }

/** The status of the [WorkspaceException] that [block] throws. */
inline fun refused(crossinline block: suspend () -> Unit): Int =
    assertThrows<WorkspaceException> { runBlocking { block() } }.status
