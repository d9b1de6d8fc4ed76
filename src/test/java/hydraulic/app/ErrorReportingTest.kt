/*
 * Builds three small picocli commands that each raise a chosen kind of failure, runs them as
 * separate processes through AppHarness, and checks their exit codes, console text, log files and
 * the requests they post to an in-process HTTP server. The companion object holds state that every
 * test shares: the server, the list of requests it has received, and the build folder, which is
 * built once on first use. Each test that inspects received clears it first and then counts what
 * arrives, so those counts assume nothing else posts in between.
 */
package hydraulic.app

import com.sun.net.httpserver.HttpServer
import hydraulic.app.AppHarness.build
import hydraulic.app.AppHarness.run
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.io.path.createFile
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ErrorReportingTest {
    companion object {
        /**
         * One recorded request: the URI path, the User-Agent header (null when the request has
         * none), and the body decoded as UTF-8.
         */
        class Received(val path: String, val userAgent: String?, val body: String)

        /** Stands in for the crash-report server: answers 500 on /fail, else 200, and keeps what it receives. */
        private val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())
        /**
         * Port 0 makes the system pick a free port, which url reads back from server.address.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readAllBytes().decodeToString()
                // The request is recorded before its status is chosen, so requests answered with
                // 500 still appear in received.
                received += Received(exchange.requestURI.path, exchange.requestHeaders.getFirst("User-Agent"), body)
                // A length of -1 sends no response body; only the exact path "/fail" gets 500.
                exchange.sendResponseHeaders(if (exchange.requestURI.path == "/fail") 500 else 200, -1)
                exchange.close()
            }
            start()
        }

        /**
         * Pairs a source path with one command's Java source; settings are pasted verbatim into
         * the Generate annotation. The single parameter picks the failure, and an unknown kind
         * just returns 0. The tests launch each command by its class name plus "Application".
         */
        private fun app(name: String, settings: String) = "com/acme/crash/$name.java" to """
            package com.acme.crash;
            import hydraulic.utils.error.*;
            @hydraulic.app.Application.Generate($settings)
            @picocli.CommandLine.Command
            public class $name implements java.util.concurrent.Callable<Integer> {
                @picocli.CommandLine.Parameters String kind;
                public Integer call() throws Exception {
                    switch (kind) {
                        case "user" -> throw new UserError("You gave a bad value.", new IllegalArgumentException("bad value 7"));
                        case "missing" -> throw new ExtendedNoSuchFileException(java.nio.file.Path.of("pom.xm"));
                        case "io" -> throw new java.io.IOException("disk full");
                        case "crash" -> throw new IllegalStateException("it broke", new RuntimeException("deep cause"));
                        case "thread" -> { Thread t = new Thread(() -> { throw new RuntimeException("in a thread"); }, "worker"); t.start(); t.join(); }
                        case "telemetry" -> ((hydraulic.app.Application) this).submitAsTelemetry("some content", "a test event");
                    }
                    return 0;
                }
            }
        """.trimIndent()

        private val url = "http://localhost:${server.address.port}"
        /**
         * Crasher has a version and reports to /report, Failing reports to /fail with no version,
         * and Mailer has only a mailto address. The empty pom.xml created afterwards is the near
         * match that the "missing" case's "Did you mean pom.xml?" hint relies on.
         */
        private val dir by lazy {
            build(
                app("Crasher", """version = "3.1", stdOutIsForHumans = true, crashReportURL = "$url/report""""),
                app("Failing", """crashReportURL = "$url/fail""""),
                app("Mailer", """bugSubmissionURL = "mailto:bugs@example.com", stdOutIsForHumans = true"""),
            ).also { it.resolve("pom.xml").createFile() }
        }

        /**
         * With pty set, the process runs on a pseudo-terminal, so it behaves as an interactive
         * session and can read the typed input.
         */
        private fun crasher(vararg args: String, input: String = "", pty: Boolean = false) =
            run(dir, "com.acme.crash.CrasherApplication", *args, input = input, pty = pty)

        /**
         * Reads the newest log of the given CLI name, so each call sees only that app's most
         * recent run.
         */
        private fun latestLog(cliName: String) = AppHarness.logs(dir, cliName).resolve("log.latest.txt").readText()
    }

    @Test
    fun `each kind of failure is shown, logged and given its exit code`() {
        val user = crasher("user")
        assertEquals(2, user.exitCode)
        // A UserError prints its own message first and then its cause, labelled "Illegal
        // Argument".
        assertEquals("Error: You gave a bad value.\nIllegal Argument: bad value 7", user.err.trimEnd())
        assertTrue(latestLog("crasher").let { "User error, reported on the console:\n  You gave a bad value." in it && "at com.acme" in it })

        val missing = crasher("missing")
        assertEquals(2, missing.exitCode)
        assertTrue(missing.err.startsWith("Error: File not found: pom.xm"), missing.err)
        // The error goes to standard error, but the folder listing and the spelling hint go to
        // standard output.
        assertTrue("Contents of $dir:" in missing.out && "Did you mean pom.xml?" in missing.out, missing.out)

        val io = crasher("io")
        // A plain IOException is treated like a user error here: exit code 2 and a one-line
        // message.
        assertEquals(2 to "Error: I/O Error: disk full", io.exitCode to io.err.trimEnd())

        val crash = crasher("crash")
        assertEquals(1, crash.exitCode)
        // Any other exception exits with 1, and the short hint comes before the exception line on
        // standard error.
        assertTrue(crash.err.startsWith("Internal error. Use --show-log for details.\njava.lang.IllegalStateException: it broke"))
        assertTrue(latestLog("crasher").let { "java.lang.IllegalStateException: it broke\n    at com.acme.crash.Crasher.call" in it })

        // The exit code is not checked; only the log entry for the uncaught exception on the
        // thread named "worker".
        crasher("thread")
        assertTrue("Uncaught exception in worker" in latestLog("crasher") && "in a thread" in latestLog("crasher"))
    }

    @Test
    fun `after a crash the log is offered as a crash report, or the bug report address is shown`() {
        received.clear()
        // The regex strips ANSI colour codes and the carriage returns the pseudo-terminal adds.
        // The typed "y" accepts the offer to send a report.
        val typed = crasher("crash", input = "y\n", pty = true).out.replace(Regex("\u001B\\[[0-9;]*m|\r"), "")
        assertTrue("Internal error: Illegal State: it broke" in typed && "Runtime: deep cause" in typed, typed)
        assertTrue("The application has crashed. Use --show-log for details." in typed)
        assertTrue("Crash report sent successfully." in typed, typed)
        // single() also proves exactly one request was posted. Its body ends with the exit line,
        // so the report is sent after the exit code is logged.
        assertTrue(received.single().body.endsWith("Exited with code 1\n"))

        // Without a terminal there is no offer; the user is only told how to send the report.
        assertTrue("To submit a crash report, use --show-log=report." in crasher("crash").out)

        // Mailer has no crash-report URL. With MAILER_ENABLE_CRASH_REPORT set, it prints the bug
        // address and the path of its latest log instead.
        val dev = run(dir, "com.acme.crash.MailerApplication", "crash", env = mapOf("MAILER_ENABLE_CRASH_REPORT" to "1"))
        val logs = AppHarness.logs(dir, "mailer").resolve("log.latest.txt")
        assertTrue("Please submit a bug report to bugs@example.com with the log file below:\n$logs" in dev.out, dev.out)
        assertTrue("Please submit" !in run(dir, "com.acme.crash.MailerApplication", "crash").out)
    }

    @Test
    fun `show-log=report sends the latest log with the user agent, and tells of a failure`() {
        received.clear()
        // This run only leaves a log behind to be sent.
        crasher("io")
        assertEquals(0, crasher("--show-log=report").exitCode)
        // The version part, 3.1, comes from Crasher's settings.
        assertEquals("Acme Crasher 3.1", received.single().userAgent)
        assertEquals(latestLog("crasher"), received.single().body)

        // Failing needs a log of its own first; its report goes to /fail, whose 500 must be
        // reported on standard error.
        run(dir, "com.acme.crash.FailingApplication", "io")
        val failed = run(dir, "com.acme.crash.FailingApplication", "--show-log=report")
        assertTrue("Failure sending crash report: HTTP code 500" in failed.err, failed.toString())
    }

    @Test
    fun `telemetry is posted with the startup message, except for dev versions and apps without a URL`() {
        received.clear()
        crasher("telemetry")
        // Telemetry goes to the crash-report URL itself.
        assertEquals("/report", received.single().path)
        assertTrue(received.single().body.let { "Crasher 3.1 started up" in it && it.endsWith("\nsome content") })

        run(dir, "com.acme.crash.FailingApplication", "telemetry")
        // Failing sets no version, so it counts as a dev version and logs the reason instead of
        // posting.
        assertTrue("Not submitting telemetry because this is a dev version: a test event" in latestLog("failing"))
        run(dir, "com.acme.crash.MailerApplication", "telemetry", env = mapOf("MAILER_ENABLE_CRASH_REPORT" to "1"))
        assertTrue("doesn't have a crash report URL: a test event" in latestLog("mailer"))
        // One request in total proves that neither Failing nor Mailer posted anything.
        assertEquals(1, received.size)
    }
}
