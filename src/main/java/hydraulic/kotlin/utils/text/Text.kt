package hydraulic.kotlin.utils.text

/**
 * How [toCasingStyle] writes an identifier.
 */
enum class CasingStyle {
    /** Words separated by spaces, each starting with a capital: "MyTool" gives "My Tool". */
    NATURAL_TITLE_CASE,
}

/**
 * Breaks between a lower case letter or digit and a capital, and before a capital that starts a
 * lower case word: "v2Beta" gives "v2|Beta".
 */
private val wordBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

/**
 * Turns a camel or Pascal case identifier into [style]. Runs of capitals stay together: "URLParser" gives
 * "URL Parser".
 */
fun String.toCasingStyle(style: CasingStyle): String = when (style) {
    // The first character is capitalised too: "myTool" gives "My Tool".
    CasingStyle.NATURAL_TITLE_CASE -> replace(wordBoundary, " ").replaceFirstChar { it.titlecase() }
}

fun Iterable<String>.joinToLines(): String = joinToString("\n")

/**
 * One "• item" line per element.
 */
fun Iterable<*>.bulletedList(): String = joinToString("\n") { "• $it" }
