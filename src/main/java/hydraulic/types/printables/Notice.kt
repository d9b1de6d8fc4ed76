package hydraulic.types.printables

/**
 * A message for the user, rendered with a prefix and colour by its kind when printed to a terminal.
 * It reads as its message, and so does [toString].
 */
sealed class Notice(private val message: String) : CharSequence by message {
    /**
     * The kinds carry only the message; their type alone tells them apart.
     */
    class Error(message: String) : Notice(message)
    class Warning(message: String) : Notice(message)
    class Info(message: String) : Notice(message)

    override fun toString(): String = message
}
