/*
 * Holds the options that every generated command shares; picocli fills the fields while it parses
 * the arguments.
 */
package hydraulic.app.impl

import picocli.CommandLine

/**
 * The options that every generated application has, mixed into its command.
 */
class BaseFlags {
    /**
     * When the option is absent the field stays null; a bare flag gives "<default>", and a value
     * such as error or report is kept as given.
     */
    @CommandLine.Option(
        names = [SHOW_LOG], arity = "0..1", fallbackValue = "<default>", paramLabel = "error|report",
        description = ["Show the latest log file. With 'error', show it after a failed run; with 'report', send it as a crash report."]
    )
    var showLog: String? = null

    /**
     * Each repeat adds an element, so the array's size is the level: -vv gives two.
     */
    @CommandLine.Option(names = ["-v", "--verbose"], description = ["Log to the console too: -v from info, -vv from debug, -vvv from trace."])
    var verbosity: BooleanArray = BooleanArray(0)

    @CommandLine.Option(names = [SHOW_LEGAL], description = ["Show the legal notices of the software in this application."])
    var showLegal: Boolean = false

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true, description = ["Show this help message and exit."])
    var help: Boolean = false

    @CommandLine.Option(names = ["-V", "--version"], versionHelp = true, description = ["Print version information and exit."])
    var version: Boolean = false
}
