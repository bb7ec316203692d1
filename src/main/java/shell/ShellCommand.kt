/*
 * Runs shell commands as root: create collects the commands, and execute feeds them to one su
 * process, one per line followed by exit, then waits for that shell to end and returns what it
 * printed.
 */
package shell

import java.io.IOException

object ShellCommand {
    fun create(vararg commands: String) = Command(commands.toList())

    class Command(private val commands: List<String>) {
        /**
         * Returns the shell's output lines, standard error included. Without commands no shell is
         * started, and when su cannot be started the result is empty too.
         */
        fun execute(): List<String> {
            if (commands.isEmpty()) return emptyList()
            return try {
                val process = ProcessBuilder("su").redirectErrorStream(true).start()
                process.outputStream.bufferedWriter().use { writer ->
                    for (command in commands) {
                        writer.write(command)
                        writer.newLine()
                    }
                    writer.write("exit")
                    writer.newLine()
                }
                val lines = process.inputStream.bufferedReader().use { it.readLines() }
                process.waitFor()
                lines
            } catch (e: IOException) {
                emptyList()
            }
        }
    }
}
