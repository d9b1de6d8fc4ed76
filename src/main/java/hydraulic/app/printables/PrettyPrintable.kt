package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import java.io.PrintStream

/**
 * An object that prints itself through the terminal when it is printed to a terminal stream. On a plain stream its
 * [toString] is printed instead.
 */
interface PrettyPrintable {
    fun print(terminal: Terminal, stream: PrintStream)

    /**
     * The line break goes to the stream itself, after the terminal has printed.
     */
    fun println(terminal: Terminal, stream: PrintStream) {
        print(terminal, stream)
        stream.println()
    }
}

/**
 * Whether the terminal is interactive and shows colour, so that output is rendered pretty rather than plain.
 */
val Terminal.fancy: Boolean get() = info.outputInteractive && info.ansiLevel != AnsiLevel.NONE
