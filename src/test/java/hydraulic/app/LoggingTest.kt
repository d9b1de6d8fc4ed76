/*
 * Builds one command that logs at info, debug and trace levels, then checks the log files it
 * leaves, the redaction of a registered token, the exit line, the -v flags and --show-log. Each
 * test passes its own --logs-dir name, so log files from different tests never mix. The command
 * registers "s3cret" with redactToken before it logs it, and returns 1 only for the word "fail".
 */
package hydraulic.app

import hydraulic.app.AppHarness.build
import hydraulic.app.AppHarness.run
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoggingTest {
    companion object {
        private val source = """
            package com.example;
            import picocli.CommandLine;
            @hydraulic.app.Application.Generate(version = "2.0")
            @CommandLine.Command
            public class Chatty implements java.util.concurrent.Callable<Integer> {
                @CommandLine.Parameters String word;
                public Integer call() {
                    ((hydraulic.app.Application) ChattyApplication.app).redactToken("s3cret");
                    org.tinylog.Logger.info("info with s3cret and " + word);
                    org.tinylog.Logger.debug("debug line");
                    org.tinylog.Logger.trace("trace line");
                    return word.equals("fail") ? 1 : 0;
                }
            }
        """.trimIndent()

        // Keeps one old log besides the current one, where the framework's default is 20.
        private val dir by lazy {
            build("com/example/Chatty.java" to source, resources = mapOf("tinylog.properties" to "writer1.backups = 1\n"))
        }

        /**
         * The logs folder is given relative to the build folder, and latest reads it from there.
         */
        private fun chatty(logs: String, vararg args: String, env: Map<String, String> = emptyMap(), pty: Boolean = false) =
            run(dir, "com.example.ChattyApplication", "--logs-dir=$logs", *args, env = env, pty = pty)

        private fun latest(logs: String) = dir.resolve(logs).resolve("log.latest.txt").readText()
    }

    @Test
    fun `each run writes a new log whose level and settings can be changed`() {
        chatty("files", "a")
        // Debug lines are kept by default.
        assertTrue(latest("files").let { "Chatty 2.0 started up" in it && "debug line" in it })
        chatty("files", "b", env = mapOf("LOGGING" to "info"))
        // LOGGING=info drops debug lines and shows that the token is replaced in the written text.
        assertTrue(latest("files").let { "info with <redacted> and b" in it && "debug line" !in it })
        // A logging.txt file in the logs folder overrides the writer level even while LOGGING=info
        // is set.
        dir.resolve("files/logging.txt").writeText("writer1.level = trace\n")
        chatty("files", "c", env = mapOf("LOGGING" to "info"))
        assertTrue("trace line" in latest("files"))
        val logs = dir.resolve("files").listDirectoryEntries("log.*").map { it.name }.sorted()
        // Three runs leave the current log and two numbered older ones.
        assertEquals(listOf("log.1.txt", "log.2.txt", "log.latest.txt"), logs)
    }

    @Test
    fun `a redacted token never reaches the log file`() {
        chatty("redacted", "x")
        assertFalse("s3cret" in latest("redacted"))
        assertTrue("<redacted>" in latest("redacted"))
    }

    @Test
    fun `the log ends with the exit code`() {
        assertEquals(1, chatty("exit", "fail").exitCode)
        assertTrue(latest("exit").endsWith("Exited with code 1\n"), latest("exit"))
    }

    @Test
    fun `verbose flags copy the log to the console from their level up, coloured on a terminal`() {
        // -v copies info and above to standard error, and -vv adds debug.
        val info = chatty("verbose", "a", "-v").err
        assertTrue("INFO: info with" in info && "DEBUG: debug line" !in info, info)
        val debug = chatty("verbose", "a", "-vv").err
        assertTrue("DEBUG: debug line" in debug && "TRACE: trace line" !in debug, debug)
        // With -vvv on a pseudo-terminal, output goes to standard output with ANSI colour codes.
        val trace = chatty("verbose", "a", "-vvv", pty = true).out
        assertTrue("TRACE: trace line" in trace && "\u001B[" in trace, trace)
    }

    @Test
    fun `show-log prints the latest log without the required parameters, and after a failure when asked`() {
        chatty("shown", "first")
        // --show-log runs without the required word and prints the log of the previous run, the
        // one with "first".
        val shown = chatty("shown", "--show-log")
        assertEquals(0, shown.exitCode, shown.toString())
        assertTrue("info with <redacted> and first" in shown.out, shown.out)

        // With =error, the log is printed after the command fails, including its closing exit
        // line.
        val failed = chatty("shown", "fail", "--show-log=error")
        assertEquals(1, failed.exitCode)
        assertTrue("info with <redacted> and fail" in failed.out && "Exited with code 1" in failed.out, failed.out)
    }
}
