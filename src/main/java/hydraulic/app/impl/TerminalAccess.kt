package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.PrintRequest
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalInfo
import com.github.ajalt.mordant.terminal.TerminalInterface
import java.io.PrintStream

/**
 * A terminal that writes to [stream], one of the process's original streams, rather than to whatever
 * `System.out` is at the time, which would loop back through a [TerminalPrintStream]. [beforePrint] runs before
 * each write.
 */
private class StreamTerminalInterface(
    override val info: TerminalInfo, private val stream: PrintStream, private val beforePrint: () -> Unit = {}
) : TerminalInterface {
    override fun completePrintRequest(request: PrintRequest) {
        beforePrint()
        // Flushing each request keeps redraws and ordinary output in the order they were asked
        // for.
        if (request.trailingLinebreak) stream.println(request.text) else stream.print(request.text)
        stream.flush()
    }

    override fun readLineOrNull(hideInput: Boolean): String? {
        val console = System.console()
        // Hidden input needs System.console(); without one, the answer is read as a plain line.
        return if (hideInput && console != null) console.readPassword()?.let(::String) else readlnOrNull()
    }
}

/**
 * Puts a [TerminalPrintStream] in front of `System.err`, and of `System.out` when [stdOutIsForHumans]; otherwise
 * standard output stays plain for the programs that read it. Progress is drawn on the error stream, and cleared
 * before standard output prints, so that the two never share a line.
 */
internal fun initializeTerminalAccess(stdOutIsForHumans: Boolean) {
    // A default terminal detects what the process is attached to; only its findings are kept.
    val info = Terminal().info
    // System.err is still the original stream here, captured before setErr replaces it below.
    val err = Terminal(terminalInterface = StreamTerminalInterface(info, System.err))
    // Progress is drawn on standard error, so it stays off standard output.
    globalTracker.terminal = err
    System.setErr(TerminalPrintStream(System.err, err, globalTracker))
    if (stdOutIsForHumans) {
        val out = Terminal(terminalInterface = StreamTerminalInterface(info, System.out, globalTracker::clearBeforeOtherOutput))
        // As with the error stream, the original System.out is captured before it is replaced.
        System.setOut(TerminalPrintStream(System.out, out, globalTracker))
    }
}
