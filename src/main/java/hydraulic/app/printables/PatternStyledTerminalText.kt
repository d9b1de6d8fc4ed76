package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.TextStyle
import java.util.concurrent.Callable

/**
 * [text] in which each match of a rule's pattern is shown in that rule's style. Where matches overlap, the earliest
 * wins. Printed to a plain stream, it is the text alone.
 */
class PatternStyledTerminalText(private val text: String, private val rules: Map<Regex, TextStyle>) : Callable<String> {
    override fun call(): String {
        // sortedBy is stable: where two matches start at the same index, the rule that comes first
        // in the map wins.
        val matches = rules.flatMap { (pattern, style) -> pattern.findAll(text).map { it.range to style } }
            .sortedBy { it.first.first }
        val result = StringBuilder()
        var position = 0
        for ((range, style) in matches) {
            // Skips a match that starts inside text already styled: in "abc", "ab" is styled and
            // "bc" dropped. Empty matches add nothing.
            if (range.first < position || range.isEmpty()) continue
            result.append(text, position, range.first).append(style(text.substring(range)))
            // range.last is inclusive, so plain text resumes just after the match.
            position = range.last + 1
        }
        return result.append(text, position, text.length).toString()
    }

    override fun toString(): String = text
}
