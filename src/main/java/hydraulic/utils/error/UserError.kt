package hydraulic.utils.error

/**
 * An error caused by the user rather than by a bug: the console shows its message and causes, without a stack
 * trace, and the process exits with code 2.
 */
open class UserError @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * The message as the console shows it.
     */
    val prettyMessage: String = message
}
