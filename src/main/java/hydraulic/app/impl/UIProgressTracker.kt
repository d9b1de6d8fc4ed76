package hydraulic.app.impl

import com.github.ajalt.mordant.animation.Animation
import com.github.ajalt.mordant.animation.textAnimation
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.types.progress.Progress

/**
 * What a terminal stream hands to the progress tracker.
 */
typealias UIProgress = Progress

/**
 * Printed to a terminal stream, closes the progress display.
 */
object CloseUIProgress

/**
 * Draws the latest progress report as one line that updates in place, on an interactive terminal only.
 */
class UIProgressTracker : Progress.Consumer {
    /**
     * Where progress is drawn; until terminal access is set up there is none, and reports are only kept.
     */
    internal var terminal: Terminal? = null
    private var animation: Animation<Progress>? = null
    private var latest: Progress? = null
    /**
     * While set, reports still replace latest but nothing is drawn.
     */
    private var suppressed = false

    @Synchronized
    override fun accept(progress: Progress) {
        latest = progress
        draw()
    }

    private fun draw() {
        val progress = latest ?: return
        // A non-interactive terminal, such as a redirected stream, gets no drawing; reports are
        // only kept.
        val terminal = terminal?.takeIf { it.info.outputInteractive } ?: return
        if (suppressed) return
        // Made on the first draw and reused, so each report replaces the same line.
        val animation = animation ?: terminal.textAnimation<Progress> {
            // A total of zero or less shows no percentage, avoiding division by zero; 1 of 3 gives
            // " 33%", truncated.
            val percent = if (it.total > 0) " ${it.completed * 100 / it.total}%" else ""
            "${it.task}$percent (${it.completed}/${it.total})"
        }.also { animation = it }
        animation.update(progress)
    }

    /**
     * Clears the progress line and draws nothing until [resumeProgressTerminalIO].
     */
    @Synchronized
    fun suppressProgressTerminalIO() {
        suppressed = true
        animation?.clear()
    }

    /**
     * Clears the progress line before output that goes out through another terminal; the next report draws it again.
     */
    @Synchronized
    fun clearBeforeOtherOutput() {
        // suppressed is left as it is, so the next report redraws the line.
        animation?.clear()
    }

    @Synchronized
    fun resumeProgressTerminalIO() {
        suppressed = false
        // Redraws the kept report at once rather than waiting for the next one.
        draw()
    }

    /**
     * Ends the display, leaving its last line; a later report starts a new one.
     */
    @Synchronized
    fun close() {
        animation?.stop()
        animation = null
        // Dropping latest stops a later resume from redrawing a finished task.
        latest = null
    }
}

/**
 * The tracker of the running application. It exists before terminal access, so that it can be handed out
 * without a terminal.
 */
internal val globalTracker = UIProgressTracker()

internal fun closeGlobalProgressTracker() = globalTracker.close()
