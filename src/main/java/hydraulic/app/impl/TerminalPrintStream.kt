/*
 * Sends printed objects to a Mordant terminal instead of the wrapped target stream. `print` and
 * `println` first pass the object through `convert`, which turns markdown strings, iterables,
 * pattern-styled text and notices into renderable widgets. They then dispatch the result by type:
 * console grab/release tokens, progress updates and close signals go to the progress tracker,
 * prompts are asked interactively, and everything else is rendered by the terminal. Primitive,
 * char-array and string overloads skip conversion and go straight to the terminal. Fancy terminals
 * get emoji, colours, tables and grids, while other terminals get text prefixes and bulleted
 * lists.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.OverflowWrap
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.ConversionResult
import com.github.ajalt.mordant.terminal.Prompt as TerminalPrompt
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.Text

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.Prompt
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.app.printables.fancy
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.types.printables.Notice

import java.io.PrintStream
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.io.path.getPosixFilePermissions
import kotlin.io.path.isDirectory
import kotlin.io.path.isHidden
import kotlin.math.min

internal class TerminalPrintStream(
    target: PrintStream,
    private val terminal: Terminal,
    private val progressTracker: UIProgressTracker
) : PrintStream(target) {

    /**
     * Returns the object unchanged unless it matches one of these cases, so callers can print
     * plain values through the same path. `Path` is excluded from the iterable case because a path
     * iterates over its name elements, which would otherwise print as a list of segments.
     */
    private fun convert(obj: Any?): Any? = when {
        obj == null -> null
        // Only markdown-typed strings are parsed as Markdown, with surrounding whitespace trimmed;
        // other mime types fall through unchanged.
        obj is MimeTypedString && obj.mimeType() == "text/markdown" -> Markdown(obj.content().trim())
        obj is Iterable<*> && obj !is Path -> if (terminal.fancy) terminal.renderIterable(obj) else obj.bulletedList()
        obj is PatternStyledTerminalText -> obj.call()
        obj is Notice -> renderNotice(obj)
        else -> obj
    }

    private fun emojiOr(emoji: String, fallback: String) = if (terminal.fancy) emoji else fallback

    /**
     * Picks a prefix and colour per notice kind, for example an error prints as "Error: message"
     * on a plain terminal or as a red message beside ❌ on a fancy one. Info notices have no
     * colour, and on plain terminals no prefix either.
     */
    private fun renderNotice(obj: Notice): Widget {
        val (prefix: String, palette: TextColors?) = when (obj) {
            is Notice.Error -> emojiOr("❌", "Error: ") to TextColors.red
            is Notice.Warning -> emojiOr("🔔", "Warning: ") to TextColors.yellow
            is Notice.Info -> emojiOr("💬", "") to null
        }
        // Notices containing a newline keep their line breaks, and single-line notices wrap
        // normally.
        val whitespace = if ('\n' in obj) Whitespace.PRE_WRAP else Whitespace.NORMAL
        return if (terminal.fancy) {
            // Prefix in its own cell so that wrapped message lines stay aligned.
            table {
                body {
                    row(prefix, Text(palette?.invoke(obj.toString()) ?: obj.toString(), whitespace))
                }
            }
        } else {
            Text(prefix + obj, whitespace)
        }
    }

    /**
     * Builds a sorted grid of entry names with as many columns as the terminal width allows. Paths
     * show only their file name, styled by whether they are a directory, an executable or hidden.
     */
    private fun Terminal.renderIterable(obj: Iterable<*>): Widget {
        class Renderable(val text: String, val style: TextStyle? = null)

        val names = obj.mapTo(ArrayList(if (obj is Collection) obj.size else 10)) { e ->
            if (e is Path) {
                // Filesystem errors during these checks, such as a missing file or a filesystem
                // without POSIX permissions, fall back to no styling instead of failing the whole
                // listing.
                val isHidden = runCatching { e.isHidden() }.getOrElse { false }
                val isExe = runCatching {
                    // `NOFOLLOW_LINKS` reads the permissions of a symbolic link itself rather than
                    // those of its target.
                    e.getPosixFilePermissions(LinkOption.NOFOLLOW_LINKS).contains(PosixFilePermission.OWNER_EXECUTE)
                }.getOrElse { false }
                val isDir = e.isDirectory()
                Renderable(
                    e.fileName.toString(),
                    TextStyle(
                        color =
                        when {
                            // Directory is tested before executable, so an executable directory is
                            // styled as a directory.
                            isDir -> TextColors.brightBlue
                            isExe -> TextColors.brightGreen
                            else -> null
                        },
                        bold = isDir,
                        dim = isHidden
                    )
                )
            } else Renderable(e.toString())
        }

        if (names.isEmpty()) return Text(TextColors.gray("<empty>"))

        val columns = names
            .sortedBy { it.text }
            .map { Text(it.style?.invoke(it.text) ?: it.text, overflowWrap = OverflowWrap.ELLIPSES) }
        // Each entry's minimum rendered width is measured, and the widest one, capped at the
        // terminal width, sets the column width.
        val lens = columns.map { a -> a.measure(this).min }
        val maxlen = min(lens.maxOrNull() ?: 0, info.width)
        return grid {
            // Fit as many entries per row as the terminal width allows.
            val perRow = maxOf(1, this@renderIterable.info.width / (maxlen + 1))
            columns.chunked(perRow).forEach { rowItems -> row(*rowItems.toTypedArray()) }
        }
    }

    /**
     * A string result is routed back through `print(String?)` so it gets the trailing-newline
     * handling below.
     */
    override fun print(obj: Any?) {
        when (val converted = convert(obj)) {
            is GrabConsoleToken -> progressTracker.suppressProgressTerminalIO()
            is ReleaseConsoleToken -> progressTracker.resumeProgressTerminalIO()
            is CloseUIProgress -> progressTracker.close()
            is UIProgress -> progressTracker.accept(converted)
            is Prompt -> handlePrompt(converted)
            is Widget -> terminal.print(converted)
            is PrettyPrintable -> converted.print(terminal, this)
            is String -> print(converted)
            else -> terminal.print(converted)
        }
    }

    override fun print(s: String?) {
        if (s != null && s.endsWith('\n')) terminal.println(s)
        else terminal.print(s)
    }

    override fun print(b: Boolean) = terminal.print(b)
    override fun print(c: Char) = terminal.print(c)
    override fun print(i: Int) = terminal.print(i)
    override fun print(l: Long) = terminal.print(l)
    override fun print(f: Float) = terminal.print(f)
    override fun print(d: Double) = terminal.print(d)
    override fun print(s: CharArray) = terminal.print(String(s))
    override fun println() = terminal.println()
    override fun println(x: Boolean) = terminal.println(x)
    override fun println(x: Char) = terminal.println(x)
    override fun println(x: Int) = terminal.println(x)
    override fun println(x: Long) = terminal.println(x)
    override fun println(x: Float) = terminal.println(x)
    override fun println(x: Double) = terminal.println(x)
    override fun println(x: CharArray) = terminal.println(String(x))
    override fun println(x: String?) = terminal.println(x)

    /**
     * When input is not interactive, the prompt is handed to its `noTerminal` fallback and nothing
     * is asked.
     */
    private fun handlePrompt(prompt: Prompt) {
        if (!terminal.info.inputInteractive) return prompt.noTerminal()

        prompt.question?.let { println(it) }

        val response = object : TerminalPrompt<String>(
            prompt = prompt.promptPrefix,
            terminal = terminal,
            default = prompt.default,
            hideInput = prompt.hideInput,
            promptSuffix = prompt.promptSuffix
        ) {
            // Every input is accepted as valid unchanged, so the terminal prompt never re-asks;
            // interpreting the answer is left to `handleResponse`.
            override fun convert(input: String): ConversionResult<String> = ConversionResult.Valid(input)
        }.ask()
        // End of input leaves the prompt unanswered.
        response?.let { prompt.handleResponse(it) }
    }

    /**
     * Mirrors `print` but ends with a newline. Unlike `print`, it has no separate string branch,
     * so strings go directly to `terminal.println`.
     */
    override fun println(obj: Any?) {
        val converted = convert(obj)
            when (converted) {
                is GrabConsoleToken -> progressTracker.suppressProgressTerminalIO()
                is ReleaseConsoleToken -> progressTracker.resumeProgressTerminalIO()
                is CloseUIProgress -> progressTracker.close()
                is UIProgress -> progressTracker.accept(converted)
                is Prompt -> handlePrompt(converted)
                is Widget -> terminal.println(converted)
                is PrettyPrintable -> converted.println(terminal, this)
                else -> terminal.println(converted)
            }
    }

}
