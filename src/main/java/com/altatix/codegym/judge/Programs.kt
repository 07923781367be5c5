/*
 * Turns a command's program name into the full path of an executable. It searches PATH first, then
 * the install folders.
 */
package com.altatix.codegym.judge

import com.altatix.process.ProgramFolders
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object Programs {
    /**
     * Computed once, on first use. distinct keeps the first copy of each folder, so PATH entries
     * keep their earlier place.
     */
    private val folders: List<Path> by lazy {
        val path =
            (System.getenv("PATH") ?: "")
                .split(File.pathSeparatorChar)
                .filter { it.isNotBlank() }
                .map(Path::of)
        (path + ProgramFolders.installed(Path.of(System.getProperty("user.home")), System.getenv())).distinct()
    }

    /** Finds a program on `PATH` or in the known install folders; a name containing `/` is taken as a path. */
    fun find(name: String): Path? {
        if ('/' !in name) {
            return folders.asSequence()
                .map { it.resolve(name) }
                .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
        }
        // A path is only checked for being executable, not for being a regular file.
        return Path.of(name).takeIf(Files::isExecutable)
    }

    fun resolved(command: List<String>): List<String> {
        // An unresolved name is left as given, so starting the process reports the missing
        // program.
        val path = find(command.first()) ?: return command
        return listOf(path.toString()) + command.drop(1)
    }
}
