/*
 * Renders a failure either as styled Mordant output or as plain PrintStream text. Both forms first
 * try printNonCrashingError, which handles user errors and file or I/O failures; for user errors
 * they then list the distinct messages further down the cause chain. Any other throwable is
 * treated as an internal crash. The fancy form then prints a headline, the causes and a hint,
 * while the plain form prints a hint and the full stack trace.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream
import java.nio.file.NoSuchFileException
import org.tinylog.kotlin.Logger

/**
 * Renders an exception for the user: fancily on a capable terminal, and as plain text otherwise.
 *
 * The plain text form (also used by toString) does not depend on Mordant, so it can still be shown
 * when the program has crashed too hard for fancy rendering.
 */
class RenderableException(val exception: Throwable) : PrettyPrintable {
    private fun prettyError(ex: Throwable, t: Terminal, stream: PrintStream) {
        // The width is refreshed first, because prettyPrint wraps text to t.info.width.
        t.info.updateTerminalSize()
        if (printNonCrashingError(ex, stream)) {
            (ex as? UserError)?.also { ex ->
                printExceptionCauses(ex) { prettyPrint(it, t, t.theme.danger, stream) }
            }
            return
        }
        stream.println(Notice.Error("Internal error: " + TextStyles.bold(ex.betterExceptionMessage())))
        printExceptionCauses(ex) { prettyPrint(it, t, t.theme.danger, stream) }
        @Suppress("DEPRECATION") stream.print(t.render(t.theme.info("The application has crashed. Use --show-log for details.")))
    }

    override fun print(terminal: Terminal, stream: PrintStream) {
        if (terminal.fancy) {
            prettyError(exception, terminal, stream)
        } else {
            uglyError(exception, stream)
        }
    }

    private fun uglyError(ex: Throwable, stream: PrintStream) {
        if (printNonCrashingError(ex, stream)) {
            (ex as? UserError)?.also { ex ->
                printExceptionCauses(ex) { stream.println(it) }
            }
            return
        }
        stream.println("Internal error. Use --show-log for details.")
        stream.print(ex.stackTraceToString())
    }

    override fun toString(): String {
        val stream = ByteArrayOutputStream()
        // This always uses the plain form, so the string does not depend on terminal capabilities.
        uglyError(exception, PrintStream(stream))
        return stream.toString()
    }

    companion object {
        /**
         * Prints an exception that is either a user error or an exception that does not imply a crash,
         * or nothing and returns false if neither is the case
         */
        private fun printNonCrashingError(ex: Throwable, err: PrintStream): Boolean {
            // The cases are tried in order, so the ExtendedNoSuchFileException case comes ahead of
            // the generic file-not-found and IOException cases that such an error could also
            // match.
            when (ex) {
                is UserError -> err.println(Notice.Error(ex.prettyMessage))
                is ExtendedNoSuchFileException -> {
                    err.println(Notice.Error("File not found: " + ex.messagePlusJustification))
                    // The extras are computed inside a try block. If any of them throws, the
                    // failure is logged and only the headline above is shown.
                    try {
                        val parentDescription = ex.descriptionOfRelativePath
                        val explorableParentContents = ex.contentsOfNearestParent
                        val closestMatch = ex.mostSimilarFileName
                        println()
                        println("Contents of $parentDescription:")
                        println(explorableParentContents)
                        // The suggestion line is left out when no similar file name was found.
                        if (closestMatch != null) {
                            println()
                            println(MimeTypedString.markdown("Did you mean **$closestMatch**?"))
                        }
                    } catch (e: Exception) {
                        Logger.error(e, "Failed to compute helpful file not found message")
                    }
                }

                is FileNotFoundException, is NoSuchFileException -> {
                    err.println(Notice.Error("File not found: " + ex.message))
                }

                is kotlin.io.NoSuchFileException -> {
                    err.println(Notice.Error("File not found: " + (ex.message ?: ex.file.toString())))
                }

                is IOException -> {
                    err.println(Notice.Error("I/O Error: " + ex.message))
                }

                else -> return false
            }
            return true
        }

        internal fun prettyPrint(msg: String, t: Terminal, style: TextStyle, stream: PrintStream) {
            // PRE_WRAP keeps the message's own line breaks while wrapping long lines to the
            // terminal width.
            stream.println(t.render(style(msg), whitespace = Whitespace.PRE_WRAP, width = t.info.width))
        }

        /**
         * Note: ex.message should already be printed by the caller!
         */
        private fun printExceptionCauses(ex: Throwable, render: (String) -> Unit) {
            // Bullets are used only when the chain has at least two causes. For ex → A → B, both A
            // and B get a bullet; for ex → A, the single cause is printed bare.
            val isTree = ex.cause?.cause != null
            var lastMessage: String? = ex.message
            var currEx = ex.cause
            while (currEx != null) {
                // Only the immediately preceding message is compared. A cause that repeats its
                // wrapper's text is skipped, but a repeat of a message further up the chain is
                // printed again.
                if (currEx.message != lastMessage) {
                    render(currEx.betterExceptionMessage().let { if (isTree) " • $it" else it })
                }
                lastMessage = currEx.message
                currEx = currEx.cause
            }
        }

        private fun Throwable.betterExceptionMessage(): String {
            // For example, IllegalStateException becomes IllegalState before casing. A class named
            // just Exception becomes empty, and then the message alone is used.
            val exceptionName = this::class.java.simpleName.removeSuffix("Exception").removeSuffix("Error")
            val nicerExceptionName = try {
                exceptionName.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
            } catch (e: IllegalArgumentException) {
                // Some exception names, e.g. ones made of acronyms, can't be converted to title case
                exceptionName
            }
            val message = this.localizedMessage ?: this.message ?: ""
            return when {
                nicerExceptionName.isBlank() && message.isBlank() -> "An unknown error occurred"
                nicerExceptionName.isBlank() -> message
                // This drops the "Assertion failed" prefix and appends whatever follows it to the
                // readable name.
                message.startsWith("Assertion failed") -> nicerExceptionName + ": " + message.substringAfter(
                    "Assertion failed"
                )

                // A throwable with no message yields "Error: " followed by its readable class
                // name.
                message.isBlank() -> "Error: $nicerExceptionName"
                else -> "$nicerExceptionName: $message"
            }
        }
    }
}
