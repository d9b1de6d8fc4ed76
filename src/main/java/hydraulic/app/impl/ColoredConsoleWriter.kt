package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.writers.AbstractFormatPatternWriter

/**
 * The tinylog writer `colored console`, which `--verbose` turns on: each entry goes to standard error, coloured by
 * its level.
 */
class ColoredConsoleWriter(properties: Map<String, String>) : AbstractFormatPatternWriter(properties) {
    override fun write(logEntry: LogEntry) {
        // Trace and any other level fall through to dim text rather than a colour.
        val style: TextStyle = when (logEntry.level) {
            Level.ERROR -> TextColors.red
            Level.WARN -> TextColors.yellow
            Level.INFO -> TextColors.brightBlue
            Level.DEBUG -> TextColors.gray
            else -> TextStyles.dim.style
        }
        // Trailing whitespace, the pattern's newline included, is trimmed so println ends each
        // entry with exactly one line break.
        System.err.println(style(render(logEntry).trimEnd()))
    }

    override fun flush() = System.err.flush()

    /**
     * Standard error belongs to the process, so closing the writer leaves it open.
     */
    override fun close() {}
}
