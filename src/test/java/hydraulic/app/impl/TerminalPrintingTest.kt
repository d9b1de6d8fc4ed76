/*
 * Tests TerminalPrintStream, which renders objects passed to println for a Mordant terminal, and
 * also the prompt function and UIProgressTracker. TerminalRecorder stands in for the terminal:
 * AnsiLevel NONE acts as a pipe and TRUECOLOR as an interactive colour terminal. Some tests build
 * small apps and run them as processes to see which output stream receives what. The prompt test
 * swaps System.out and System.err, because prompt reads them globally, and restores them in
 * finally.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.AppHarness
import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.app.printables.prompt
import hydraulic.types.printables.Notice
import hydraulic.types.progress.Progress
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TerminalPrintingTest {
    private fun recorder(fancy: Boolean) = TerminalRecorder(if (fancy) AnsiLevel.TRUECOLOR else AnsiLevel.NONE)

    /**
     * The wrapped PrintStream writes to a buffer nobody reads; the assertions read the recorder.
     */
    private fun stream(recorder: TerminalRecorder, tracker: UIProgressTracker = UIProgressTracker()) =
        TerminalPrintStream(PrintStream(ByteArrayOutputStream()), Terminal(terminalInterface = recorder), tracker)

    @Test
    fun `printed objects are rendered for the terminal`() {
        val plain = recorder(fancy = false)
        stream(plain).apply {
            println(Notice.Error("bad"))
            println(Notice.Warning("odd"))
            println(listOf("apple", "pear"))
            println(MimeTypedString.markdown("Some **bold** text"))
            println(object : PrettyPrintable {
                override fun print(terminal: Terminal, stream: PrintStream) = stream.print("pretty")
            })
        }
        // Without colour, notices get a word prefix, list items get bullets, markdown loses its
        // bold marks, and a PrettyPrintable prints itself.
        assertEquals("Error: bad\nWarning: odd\n• apple\n• pear\nSome bold text\npretty\n", plain.stdout())

        val folder = Files.createTempDirectory("listing")
        folder.resolve("b.txt").createFile()
        folder.resolve("a-dir").createDirectory()
        val fancy = recorder(fancy = true)
        stream(fancy).apply {
            println(Notice.Error("bad"))
            // The listing is reversed before printing, yet a-dir must still come before b.txt.
            println(Files.list(folder).use { it.toList() }.reversed())
            println(emptyList<String>())
            // Only the digits matched by the regex are drawn in red.
            println(PatternStyledTerminalText("line 42 failed", mapOf(Regex("[0-9]+") to TextColors.red)))
        }
        val out = fancy.stdout()
        assertTrue("❌" in out && "bad" in out, out)
        assertTrue(out.indexOf("a-dir") < out.indexOf("b.txt") && "<empty>" in out, out)
        assertTrue("line ${TextColors.red("42")} failed" in out, out)
    }

    private val apps by lazy {
        // Plain and Human differ only in stdOutIsForHumans. Each reports progress 1 of 2 and then
        // prints one warning to each stream.
        val source = { name: String, humans: Boolean ->
            """
            package demo;
            @hydraulic.app.Application.Generate(stdOutIsForHumans = $humans)
            @picocli.CommandLine.Command
            public class $name implements Runnable {
                public void run() {
                    ((hydraulic.app.Application) this).getProgressTracker().accept(new hydraulic.types.progress.Progress("Work", 1, 2));
                    System.out.println(new hydraulic.types.printables.Notice.Warning("odd"));
                    System.err.println(new hydraulic.types.printables.Notice.Warning("odd"));
                }
            }
            """.trimIndent()
        }
        // Runs Plain's generated Tool with its own progress callback, which prints the progress as
        // text.
        val tracked = """
            package demo;
            public class Tracked {
                public static void main(String[] args) {
                    new PlainApplication.Tool().trackProgressWith(p -> System.out.println("got " + p.getCompleted() + "/" + p.getTotal()))
                        .run(new java.io.PrintWriter(System.out), new java.io.PrintWriter(System.err));
                }
            }
        """.trimIndent()
        AppHarness.build("demo/Plain.java" to source("Plain", false), "demo/Human.java" to source("Human", true), "demo/Tracked.java" to tracked)
    }

    @Test
    fun `standard output stays plain unless it is for humans`() {
        val dir = apps
        val plain = AppHarness.run(dir, "demo.PlainApplication")
        // Standard output that is not for humans gets only the warning text, while standard error
        // keeps the "Warning:" prefix.
        assertEquals("odd\n" to "Warning: odd\n", plain.out to plain.err)
        assertEquals("Warning: odd\n", AppHarness.run(dir, "demo.HumanApplication").out)
    }

    @Test
    fun `a prompt is answered on an interactive terminal only`() {
        val (original, originalErr) = System.out to System.err
        try {
            // inputLines supplies the answer that the recorder hands back as typed input.
            val terminal = recorder(fancy = true).apply { inputLines = mutableListOf("Ada") }
            System.setOut(stream(terminal))
            assertEquals("Ada", prompt("Your name?"))
            assertTrue("Your name?" in terminal.stdout())

            System.setOut(stream(recorder(fancy = false)))
            // A terminal without ANSI support, and the process's real output in a test run, both
            // count as non-interactive.
            assertThrows<NoTerminalException> { prompt("Your name?") }
            System.setOut(original)
            assertThrows<NoTerminalException> { prompt("Your name?") }

            // Where standard output is for programs, the question goes to standard error.
            val plainOut = ByteArrayOutputStream()
            // A plain PrintStream is not a terminal stream, so prompt must fall back to standard
            // error and leave plainOut empty.
            System.setOut(PrintStream(plainOut))
            val errTerminal = recorder(fancy = true).apply { inputLines = mutableListOf("Bob") }
            System.setErr(stream(errTerminal))
            assertEquals("Bob", prompt("Your name?"))
            assertTrue("Your name?" in errTerminal.stdout())
            assertEquals("", plainOut.toString())
        } finally {
            System.setOut(original)
            System.setErr(originalErr)
        }
    }

    @Test
    fun `progress is drawn on an interactive terminal, and held while the console is grabbed`() {
        val terminal = recorder(fancy = true)
        // The tracker draws only on the terminal assigned to it.
        val tracker = UIProgressTracker().also { it.terminal = Terminal(terminalInterface = terminal) }
        val stream = stream(terminal, tracker)
        stream.println(Progress("Copying", 5, 10))
        assertTrue("Copying 50% (5/10)" in terminal.output(), terminal.output())
        stream.println(GrabConsoleToken)
        // Progress that arrives while the console is grabbed is held back, then drawn on release.
        tracker.accept(Progress("Copying", 7, 10))
        assertFalse("7/10" in terminal.output())
        stream.println(ReleaseConsoleToken)
        assertTrue("Copying 70% (7/10)" in terminal.output(), terminal.output())

        val pipe = recorder(fancy = false)
        // A non-interactive terminal draws nothing.
        UIProgressTracker().apply { this.terminal = Terminal(terminalInterface = pipe) }.accept(Progress("Copying", 5, 10))
        assertEquals("", pipe.output())

        // Tracked's callback receives the progress instead of the terminal, and the warning
        // reaches standard output as plain text.
        assertEquals("got 1/2\nodd\n", AppHarness.run(apps, "demo.Tracked").out)

        // On a real terminal, a line printed to standard output clears the progress line instead of following it.
        val shared = AppHarness.run(apps, "demo.HumanApplication", pty = true).out
        assertTrue("Work 50% (1/2)" in shared, shared)
        // Right after "(1/2)", only a carriage return or an escape sequence may follow, meaning
        // the progress line is redrawn or cleared before the warning.
        assertFalse(Regex("""\(1/2\)[^\r\u001B]""").containsMatchIn(shared), shared)
    }
}
