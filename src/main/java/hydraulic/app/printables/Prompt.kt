package hydraulic.app.printables

import hydraulic.app.impl.TerminalPrintStream

/**
 * A question for the user. Printed to a terminal stream, it is asked through the terminal and the answer goes to
 * [handleResponse]; where no interactive terminal can answer, [noTerminal] is called.
 */
interface Prompt {
    val question: String?
    val promptPrefix: String get() = ">"
    val default: String? get() = null
    val hideInput: Boolean get() = false
    val promptSuffix: String get() = " "

    fun handleResponse(response: String)

    fun noTerminal() {
        throw NoTerminalException()
    }
}

class NoTerminalException : Exception("No interactive terminal is available.")

/**
 * Asks [question] on the terminal, through standard output where it is a terminal stream, else through standard
 * error, and returns the answer.
 *
 * @throws NoTerminalException where there is no interactive terminal, neither stream being a terminal stream
 * included.
 */
fun prompt(question: String): String? {
    /**
     * Standard output is tried first; a plain stream cannot ask, so with neither wrapped there is
     * no terminal.
     */
    val stream = System.out as? TerminalPrintStream ?: System.err as? TerminalPrintStream ?: throw NoTerminalException()
    var answer: String? = null
    /**
     * answer stays null unless handleResponse is called before println returns.
     */
    stream.println(object : Prompt {
        override val question = question
        override fun handleResponse(response: String) {
            answer = response
        }
    })
    return answer
}
