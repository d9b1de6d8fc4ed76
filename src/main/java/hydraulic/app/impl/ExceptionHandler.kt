/*
 * Turns failures into console output, log entries and process exit codes. Constructing it installs
 * it as the JVM-wide default handler for uncaught thread exceptions, and picocli calls
 * handleExecutionException when a command fails. Both paths first mark every
 * ExtendedNoSuchFileException in the cause chain with the app's logging, cache, persistent-data
 * and configuration directories, and only then log.
 */
package hydraulic.app.impl

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.NoSuchFileException
import java.util.concurrent.ExecutionException
import org.tinylog.kotlin.Logger
import picocli.CommandLine

class ExceptionHandler(private val instance: AppFrameworkInstance) : CommandLine.IExecutionExceptionHandler, Thread.UncaughtExceptionHandler {

    init {
        // This runs on construction, so a later instance replaces this one as the process-wide
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private fun prepareExceptionForLogging(e: Throwable) {
        var currentEx: Throwable? = e
        while (currentEx != null) {
            when (currentEx) {
                is ExtendedNoSuchFileException -> {
                    // The cache and persistent-data paths are read inside runCatching, so a
                    // throwing getter yields null. setOfNotNull then drops that null along with
                    // any other null path.
                    currentEx.parentsInWhichContentsLoggingIsOK = setOfNotNull(
                        instance.app.pathToLogging,
                        runCatching { instance.app.pathToCache }.getOrNull(),
                        runCatching { instance.app.pathToPersistentData }.getOrNull(),
                        instance.app.pathToConfiguration
                    )
                }

                else -> {
                    // Nothing to do
                }
            }
            currentEx = currentEx.cause
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        prepareExceptionForLogging(e)
        Logger.error(e, "Uncaught exception in ${t.name} (TID ${t.id})")
    }

    override fun handleExecutionException(originalEx: Exception, cmd: CommandLine?, parseResult: CommandLine.ParseResult): Int {
        try {
            // Wrapper exceptions from picocli and from futures are unwrapped to their cause, so
            // the user sees the underlying failure.
            val ex = when (originalEx) {
                is CommandLine.ExecutionException -> originalEx.cause!!
                is ExecutionException -> originalEx.cause!!
                else -> originalEx
            }
            // This always prints the plain form, because it goes through
            // RenderableException.toString.
            System.err.println(RenderableException(ex))
            if (ex is UserError) {
                prepareExceptionForLogging(ex)
                // UserErrors are rendered cleanly on the console; the log gets the message plus the stack trace.
                Logger.error("User error, reported on the console:\n${ex.message}${ex.stackTraceToString().substringAfter(ex.message!!)}")
            } else {
                uncaughtException(Thread.currentThread(), ex)
            }
            return exitCode(ex)
        } catch (e: Throwable) {
            // Never let an exception escape to picocli
            e.printStackTrace(System.err)
            return -99
        }
    }

    companion object {

        /**
         * User errors and all I/O failures map to 2, and anything else maps to 1. The three
         * file-not-found types are IOException subclasses, so they would get 2 even without their
         * own lines.
         */
        fun exitCode(ex: Throwable) = when (ex) {
            is UserError -> 2
            is FileNotFoundException,
            is NoSuchFileException,
            is kotlin.io.NoSuchFileException,
            is IOException -> 2
            else -> 1
        }
    }
}
