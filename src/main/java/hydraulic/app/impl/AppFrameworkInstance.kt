/*
 * Drives one run of the application behind the picocli parser. As the execution strategy, execute
 * sets up terminal access, the HTTP user agent and tinylog, and logs a startup summary. It then
 * handles --show-legal, the license agreement and app.init, and runs the last matched command
 * inside app.use so that close follows it. The --show-log modes cut this path short: they either
 * print the latest log in color or post it as a crash report. finish then receives the exit code:
 * it closes the progress tracker, shuts logging down at most once and may offer a crash report
 * before halting the JVM. The steps share loggingInitialized, startupMessage and the agreement
 * file in the cache directory.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.Application
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.prompt
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.hashing.hashToHSLColor
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.BufferedWriter
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.net.http.HttpRequest
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.system.exitProcess
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import picocli.CommandLine

/**
 * Name of the option that init registers only when an EULA resource exists; its integer value is
 * compared against the version found in the agreement's first line.
 */
public const val AGREE_TO_LICENSE_FLAG: String = "--agree-to-license"

/**
 * Only a suffix; appVarName prefixes it, so cliName my-app gives MY_APP_AGREE_TO_LICENSE.
 */
private const val AGREE_TO_LICENSE_ENV_VAR = "AGREE_TO_LICENSE"
private const val PLEASE_REVIEW_THIS_UPDATED_AGREEMENT = "Please review this updated license agreement."
/**
 * Consulted only when the version is exactly Dev; see crashReportEnabled.
 */
private const val ENABLE_CRASH_REPORT_ENV_VAR = "ENABLE_CRASH_REPORT"

/**
 * Upper-cases the command line name, turns dashes into underscores and joins the suffix with an
 * underscore, e.g. cliName "my-tool" and suffix "X" give "MY_TOOL_X".
 */
internal fun Application.appVarName(varSuffix: String) = "${
    applicationMetadata.cliName.uppercase().replace("-", "_")
}_${varSuffix}"

/**
 * Crash reports and telemetry are on for every version string except exactly "Dev"; for Dev they
 * are on only when the app-prefixed ENABLE_CRASH_REPORT variable holds any non-blank value.
 */
internal val Application.crashReportEnabled: Boolean
    get() {
        if (applicationMetadata.version == "Dev") {
            val enabled = System.getenv(appVarName(ENABLE_CRASH_REPORT_ENV_VAR))
            return !enabled.isNullOrBlank()
        }
        return true
    }

/**
 * Created by init in AppFrameworkRuntime and installed as the parser's execution strategy;
 * metadata supplies the names and stdout mode that are needed before app.init runs.
 */
class AppFrameworkInstance internal constructor(
    internal val app: InternalAccess,
    private val metadata: Application.Metadata
) : CommandLine.IExecutionStrategy {
    /**
     * Lazy, so the logging path and submission URL are only read when a message is actually
     * printed. A mailto: URL is displayed without its scheme but still linked with the full URI,
     * and without a submission URL the "to ..." part is left out.
     */
    private val bugReportMessage by lazy {
        val logPath = app.pathToLogging.resolve(LATEST_LOG)
        val submissionStr = app.applicationMetadata.bugSubmissionURL?.let {
            "to ${TextStyles.hyperlink(it.toString()).invoke(it.toString().removePrefix("mailto:"))} "
        }.orEmpty()
        "submit a bug report ${submissionStr}with the log file below:\n$logPath"
    }

    // This provides nicer error handling for parse exceptions before we've initialized tinylog.
    private fun checkParseErrors(errors: List<Exception>) {
        if (errors.isEmpty()) {
            return
        }

        // The parser collects errors instead of throwing them, so they are thrown here: the first
        // error becomes the thrown exception and the rest are attached to it as suppressed.
        val exception = errors.first()
        errors.drop(1).forEach { exception.addSuppressed(it) }
        throw exception
    }

    /**
     * Returns the exit code that init passes to finish. Help and version requests skip all setup,
     * including terminal access and logging.
     */
    override fun execute(parseResult: CommandLine.ParseResult): Int {
        Thread.currentThread().name = "${metadata.displayName} main thread"

        if (parseResult.isUsageHelpRequested || parseResult.isVersionHelpRequested) {
            return CommandLine.RunLast().execute(parseResult)
        }

        // Terminal access is not initialized for --help or --version.
        initializeTerminalAccess(metadata.stdOutIsForHumans)

        // The user agent is set before app.init or any other step that might send HTTP
        // requests, --show-log=report included.
        HTTP.setDefaultUserAgent(listOfNotNull(metadata.vendor, metadata.displayName, metadata.version).joinToString(" "))

        // When showLog is "<default>", errors about missing required parameters are ignored, so
        // the log can be shown without the command's own arguments. The latest log is then printed
        // and the command never runs.
        if (app.baseFlags.showLog == "<default>") {
            checkParseErrors(parseResult.errors().filter { it !is CommandLine.MissingParameterException })
            displayLastLogFile(startAtEnd = false)
            return 0
        }

        // report posts the latest log to the crash report URL, or prints where to file a bug if
        // there is none; logging and the app are never initialized on this path.
        if (app.baseFlags.showLog == "report") {
            checkParseErrors(parseResult.errors().filter { it !is CommandLine.MissingParameterException })
            sendCrashReport()
            return 0
        }

        // Every other path requires a parse with no errors at all.
        checkParseErrors(parseResult.errors())

        // The order matters: preprocessArgs runs before logging setup, tinylog is configured
        // before anything logs, and legal notices come before the EULA, so --show-legal exits
        // without needing agreement. A failure in any step is reported through ExceptionHandler
        // and becomes the exit code, and the command does not run.
        try {
            app.preprocessArgs()
            setupTinyLog()
            logStartupMessage(parseResult)
            maybeCreateCacheDirectory()
            Logger.trace { "Initializing application." }
            maybeDisplayThirdPartyLegalNotices()
            maybeShowEULA(parseResult)
            app.init()
        } catch (ex: Exception) {
            ExceptionHandler(this).handleExecutionException(ex, null, parseResult)
            return ExceptionHandler.exitCode(ex)
        }

        // app.use closes the application after the command, even when the command throws.
        return app.use {
            CommandLine.RunLast().execute(parseResult)
        }
    }

    // Ensure that the cache directory exists by default.
    private fun maybeCreateCacheDirectory() {
        // Accessing the cache path may throw UnsupportedOperationException.
        try {
            if (app.pathToCache.notExists()) {
                app.pathToCache.createDirectories()
            }
        } catch (e: UnsupportedOperationException) {
            // No cache directory.
        }
    }

    /**
     * Always ends the process through exitProcess, so it never returns. Exit codes 0 and 2 count
     * as normal; 2 is picocli's code for invalid usage and is also what maybeShowEULA exits with
     * when no terminal is available.
     */
    fun finish(exitCode: Int) {
        closeGlobalProgressTracker()

        // Make sure an uncaught exception during shutdown still halts the JVM.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            System.err.println("Uncaught exception in ${t.name} (TID ${t.id})")
            e.printStackTrace(System.err)
            exitProcess(-99)
        }

        // Only shut down if setupTinyLog ran; the help, version and --show-log paths never
        // configure it.
        if (loggingInitialized)
            shutdownLogging(exitCode)

        // Only for failures: --show-log=error prints the latest log, and then, if crash reports
        // are enabled, the user is asked to send one, or is told where to file a bug when there is
        // no crash report URL.
        if (exitCode != 0 && exitCode != 2) {
            if (app.baseFlags.showLog == "error") {
                displayLastLogFile(startAtEnd = true)
            }

            if (app.crashReportEnabled) {
                if (app.applicationMetadata.crashReportURL != null) {
                    try {
                        // The reply is trimmed, stripped of surrounding single quotes and
                        // lower-cased, so 'Y' and y both count; a null reply counts as a refusal.
                        val input = prompt("To submit a crash report, please type 'y' and press enter.")?.trim()
                            ?.removeSurrounding("'")?.lowercase()

                        if (input == "y") {
                            sendCrashReport()
                        } else {
                            println("Crash report not sent. You can use --show-log=report to submit it later.")
                        }
                    } catch (e: NoTerminalException) {
                        println("To submit a crash report, use --show-log=report.")
                    }
                } else {
                    println("\nPlease $bugReportMessage")
                }
            }
        }

        exitProcess(exitCode)
    }

    /**
     * Uploads the whole latest log file as the request body. Any status below 300 counts as
     * success; otherwise a styled error goes to stderr, with toString as its plain-text form.
     */
    private fun sendCrashReport() {
        if (app.applicationMetadata.crashReportURL == null) {
            println("Please $bugReportMessage")
            return
        }

        println("Sending crash report...")
        val logPath = app.pathToLogging.resolve(LATEST_LOG)
        val code = postToCrashHandlerURL(app, HttpRequest.BodyPublishers.ofFile(logPath))

        if (code < 300) {
            println("Crash report sent successfully.")
        } else {
            System.err.println(object : PrettyPrintable {
                override fun print(terminal: Terminal, stream: PrintStream) {
                    stream.println(Notice.Error("Failure sending crash report: HTTP code $code"))
                    stream.println("This can happen sometimes. Please try again in a few minutes using --show-log=report.")
                    stream.print("\nAlternatively, you can $bugReportMessage")
                }

                override fun toString(): String {
                    return """
                    ** Failure sending crash report: HTTP code $code **
                    This can happen sometimes. Please try again in a few minutes using --show-log=report.
                    
                    Alternatively, you can $bugReportMessage                    
                """.trimIndent()
                }
            })
        }
    }

    /**
     * {count} is filled in by tinylog's rolling file writer; the startup message replaces it with
     * "latest" to show the file a user should open.
     */
    private fun getLogFile() = app.pathToLogging.resolve("log.{count}.txt")

    /**
     * Assigned inside the lazy debug lambda, so it keeps this warning text when debug output is
     * disabled or logging never started; submitAsTelemetry prepends it to each submission.
     */
    internal var startupMessage: String = "WARNING: startup message not initialized!"

    private fun logStartupMessage(parseResult: CommandLine.ParseResult) {
        Logger.debug {
            // Joins lines with a newline followed by '|' and 21 spaces, so that after trimMargin
            // the continuation lines line up under the value column of the label rows.
            fun List<String>.indent() = joinToString("\n|                     ")
            val startupDate = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.RFC_1123_DATE_TIME)
            val name = metadata.displayName
            val version = metadata.version
            val args = parseResult.expandedArgs().indent()
            val cwd = Path.of(".").toAbsolutePath().normalize()
            val jvmArgs = ManagementFactory.getRuntimeMXBean().inputArguments.indent()

            val javaVendor = System.getProperty("java.vm.vendor")
            val javaVersion = System.getProperty("java.version")
            val javaPatch = System.getProperty("java.vendor.version")
            val osName = System.getProperty("os.name")
            val osVersion = System.getProperty("os.version")
            val osArch = System.getProperty("os.arch")
            val configPath = app.pathToConfiguration
            // Apps without a cache throw from pathToCache, and the summary then shows <unused>.
            val cachePath = runCatching { app.pathToCache }.map { it.toString() }.getOrElse { "<unused>" }

            startupMessage = """
                |$name $version started up at $startupDate
                |• Command line:      $args 
                |• Working directory: $cwd
                |• JVM arguments:     $jvmArgs
                |• JVM info:          $javaVendor $javaVersion ($javaPatch)
                |• Running on:        $osName $osVersion $osArch
                |• Config path:       $configPath
                |• Cache path:        $cachePath
                |• Logging to:        ${getLogFile().toString().replace("{count}", "latest")}
                |You may specify TinyLog logging configuration in $tinyLogOverrideFile (see https://tinylog.org/v2/configuration/).
                |
            """.trimMargin()

            // The lambda's result is the text that gets logged.
            startupMessage
        }
    }

    private val tinyLogOverrideFile get() = app.pathToLogging.resolve("logging.txt")

    /**
     * Set only at the end of setupTinyLog; finish checks it before shutting logging down.
     */
    private var loggingInitialized = false

    /**
     * Builds one properties text and replaces tinylog's configuration with it. Properties keeps
     * the last value read for a key, so later sections override earlier ones: built-in defaults
     * first, then the --verbose console writer, then the classpath tinylog.properties files, then
     * the user's logging.txt.
     */
    private fun setupTinyLog() = run {
        // Backslashes are doubled because Properties.load treats a backslash as an escape, which
        // would otherwise mangle Windows paths.
        val logFile = getLogFile().toString().replace("\\", "\\\\")
        val logLatest = app.pathToLogging.resolve(LATEST_LOG).toString().replace("\\", "\\\\")
        // The LOGGING environment variable sets the file writer's level; it defaults to debug.
        val level = System.getenv("LOGGING") ?: "debug"
        // Checks whether the stack frames carry file names; if they don't, the format logs class
        // names instead of file:line.
        val errorsHaveCorrectStacktraceLocation = Throwable().stackTrace.all { it.fileName != null }

        var tinylogProperties = """
            # Normal logging to a file, viewable with --show-log. 20 logs are kept and old logs are deleted.
            writer1 = redacting rolling file
            writer1.level = $level
            writer1.format = {L{level-code} {T{thread-id}|min-size=4} {uptime: HH:mm:ss.SS} [{context: scope-name}] ${if (errorsHaveCorrectStacktraceLocation) "{file}:{line}" else "{class-name}"}|min-size=48}{pipe}  {message|indent=2}  
            writer1.file = $logFile
            writer1.latest = $logLatest
            writer1.policies = startup
            writer1.locale = en_US
            writer1.charset = UTF-8
            writer1.backups = 20

            # We'll handle shutdown ourselves thanks.
            autoshutdown = false
            
            # Cleaner error messages.
            exception = strip: jdk.internal
        """

        // Add console logging if --verbose is specified.
        with(app.baseFlags.verbosity.size) {
            // One --verbose gives info, two give debug, and three or more give trace; for example,
            // -vv adds a console writer at debug.
            if (this > 0) {
                val level = when (this) {
                    1 -> "info"
                    2 -> "debug"
                    else -> "trace"
                }

                tinylogProperties += """
            # Enabled by the --verbose flag.
            writer2 = colored console
            writer2.level = $level
            """
            }
        }

        // Append any tinylog.properties resources found on the classpath.
        tinylogProperties += Collections.list(app::class.java.classLoader.getResources("tinylog.properties"))
            .joinToString("\n\n", transform = { url ->
                url.openStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
            })

        // Append the user's override file, if present.
        if (tinyLogOverrideFile.exists()) {
            // Appended last, so the user's keys win over every earlier section.
            tinylogProperties += tinyLogOverrideFile.readText()
        }

        val properties = Properties().also {
            it.load(tinylogProperties.trimIndent().reader())
        }

        // tinylog refuses to replace its configuration once it has been used, which is why an
        // earlier Logger call in the application constructor surfaces here as a state error.
        try {
            Configuration.replace(properties as Map<String, String>)
        } catch (e: UnsupportedOperationException) {
            throw IllegalStateException("You accessed the logging system from the constructor of your application class. This prevents logging from being properly configured.")
        }

        loggingInitialized = true
    }

    /**
     * Matches --show-log on its own or written with =value.
     */
    private fun isShowLogArg(arg: String) = arg == SHOW_LOG || arg.startsWith("$SHOW_LOG=")

    /**
     * Removes all but the last --show-log option from [args].
     */
    fun previewArgs(args: Array<String>): Array<String> {
        // For example, [--show-log, x, --show-log=error] becomes [x, --show-log=error], so only
        // the last --show-log reaches picocli.
        val indexOfLast = args.indexOfLast { isShowLogArg(it) }
        if (indexOfLast < 0)
            return args

        return args.filterIndexed { index, s -> !isShowLogArg(s) || index == indexOfLast }.toTypedArray()
    }

    private fun getEulaStream() = app::class.java.getResourceAsStream("/$EULA_FILE_NAME")

    /**
     * True when the EULA resource exists; the stream is opened only to test for the resource and
     * is closed at once.
     */
    val hasEULA: Boolean get() = getEulaStream()?.close() != null

    /**
     * Returns without prompting when there is no EULA resource, or when a recorded, environment or
     * flag agreement covers its version. Otherwise it prints the EULA and asks; a refusal throws,
     * and a missing terminal exits the process.
     */
    private fun maybeShowEULA(parseResult: CommandLine.ParseResult) {
        val eula = getEulaStream() ?: return
        // Only the first line is read to find the version, e.g. "# License, Version 3" lower-cases
        // to contain "version 3" and gives 3; without such text, startup fails.
        val firstLine = eula.bufferedReader().use { it.lineSequence().first() }
        val version =
            ("version ([0-9]+)".toRegex().find(firstLine.lowercase())
                ?: error("Could not locate 'version X' string in first line of $EULA_FILE_NAME, where X must be an integer")).groupValues[1].toInt()

        // 1. Check for prior agreement:
        var rationale: String? = null
        maybeCreateCacheDirectory()
        // The agreed version is stored as text in the cache directory, so an app with an EULA
        // depends on having a cache path.
        val previousAgreementFile = app.pathToCache.resolve("license-agreement")
        if (previousAgreementFile.isReadable()) {
            // A stored 2 skips the prompt for EULA version 2 or 1; for version 3 it only sets the
            // rationale.
            val previousAgreementVersion = previousAgreementFile.readText().toInt()
            if (previousAgreementVersion >= version) {
                return // We already agreed to a new enough version.
            } else {
                // We previously agreed, but to an older version.
                rationale = PLEASE_REVIEW_THIS_UPDATED_AGREEMENT
            }
        }

        // 2. Check for external agreement via environment variable:
        val agreementVarName = app.appVarName(AGREE_TO_LICENSE_ENV_VAR)
        run {
            // Non-numeric values are ignored as if unset. A high enough value is written to the
            // agreement file, so later runs pass step 1 without it.
            val providedAgreement = System.getenv(agreementVarName)?.toIntOrNull()
            if (providedAgreement != null) {
                if (providedAgreement >= version) {
                    Logger.info("Automatically agreeing to license agreement via the $agreementVarName environment variable ($providedAgreement >= $version)")
                    previousAgreementFile.writeText(providedAgreement.toString())
                    return
                }
                // A value that is too low doesn't stop the flag check or the prompt; it only
                // changes the rationale that is shown.
                rationale = "The `$agreementVarName=$providedAgreement` environment variable is agreeing to a previous version.\n$PLEASE_REVIEW_THIS_UPDATED_AGREEMENT"
            }
        }

        // 3. Check for external agreement via command line option:
        run {
            // Checked after the environment variable, so a too-low flag replaces the rationale set
            // there.
            if (parseResult.hasMatchedOption(AGREE_TO_LICENSE_FLAG)) {
                val providedAgreement: Int = parseResult.matchedOption(AGREE_TO_LICENSE_FLAG).getValue()
                if (providedAgreement >= version) {
                    Logger.info("Automatically agreeing to license agreement version $version via flag ($providedAgreement >= $version)")
                    previousAgreementFile.writeText(providedAgreement.toString())
                    return
                }
                rationale = "The --agree-to-license=$providedAgreement flag is agreeing to a previous version. $PLEASE_REVIEW_THIS_UPDATED_AGREEMENT"
            }
        }

        // 4. Show interactive prompt/fail with informative error:
        Logger.info("Showing license agreement.")
        // The stream is opened a second time because the first one was used up reading the version
        // line.
        val eulaText = getEulaStream()!!.bufferedReader().use { it.readText() }

        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                rationale?.let { stream.println(Notice.Info(it)) }
                stream.println(eulaText)
            }

            override fun toString() = listOfNotNull(rationale, eulaText).joinToString("\n\n")
        })

        // prompt throws NoTerminalException when there is no interactive terminal; the process
        // then exits with 2 after explaining how to agree non-interactively.
        val response = try {
            prompt("To indicate agreement, please type 'agree' and press enter, or anything else to disagree and quit.")
        } catch (e: NoTerminalException) {
            println("No supported terminal is available with which to interactively obtain agreement.")
            println("Use the --agree-to-license=$version flag or set $agreementVarName=$version to indicate agreement non-interactively after reviewing the above agreement.")

            if (CurrentOperatingSystem.isRunningOnWindows()) {
                println()
                println("Tip: use Windows Terminal to benefit from full functionality: https://docs.microsoft.com/en-us/windows/terminal/")
            }

            exitProcess(2)
        }
        // Any reply other than agree, after trimming, quote removal and lower-casing, raises a
        // UserError, which execute's catch turns into an exit code. On agreement, the EULA's own
        // version is stored.
        val agreementText = response?.trim()?.removeSurrounding("'")?.lowercase()
        if (agreementText != "agree") {
            throw UserError("You must agree to the license before using this software.")
        } else {
            println()
            println(Notice.Info("Nice. You can use the --agree-to-license=$version flag or set $agreementVarName=$version to bypass this prompt in future."))
            println()
            previousAgreementFile.writeText(version.toString())
        }
    }

    /**
     * Acts only for --show-legal, and the process then exits with 0 whether or not the NOTICES
     * file under the app files exists.
     */
    private fun maybeDisplayThirdPartyLegalNotices() {
        if (!app.baseFlags.showLegal) return
        val legalPath = app.pathToAppFiles.resolve("legal").resolve("NOTICES")
        if (legalPath.notExists()) {
            println("There are no obligatory legal notices for this app.")
            exitProcess(0)
        }

        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                stream.println(legalPath.readText())
            }

            override fun toString() = legalPath.readText()
        })
        exitProcess(0)
    }

    /**
     * Prints the latest log, colored line by line when printed through a terminal, with the raw
     * file text as its plain-text form.
     */
    private fun displayLastLogFile(startAtEnd: Boolean) {
        val path = app.pathToLogging.resolve(LATEST_LOG)

        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                path.colorLogFileAndWriteTo(terminal, stream.bufferedWriter())
            }

            override fun toString() = path.readText()
        })
    }

    /**
     * Makes a second call to shutdownLogging return at once.
     */
    private val loggingShutdownAlready = AtomicBoolean(false)

    /**
     * Parses the format set in setupTinyLog: an entry line starts with 'L' and a level digit, may
     * hold a 'T' thread field, and has a header up to '|' followed by the message. Lines that
     * don't start this way are continuations; they get a blank header of the same width plus the
     * last entry's stripes and style.
     */
    private fun Path.colorLogFileAndWriteTo(t: Terminal, output: BufferedWriter) {
        // The first eight characters hold 'L', the level digit, a space, 'T' and the
        // four-character thread id, so the header text proper starts at index 8.
        val headerSize = 8
        var headerSizeWithoutColor = 0
        var headerBackground: TextStyle? = null
        var headerForeground: TextColors? = null
        var messageStyle: TextStyle? = null
        var stripes = "  "
        t.info.updateTerminalSize()

        // Each stripe is a colored cell whose color comes from hashing key, so a thread or source
        // file keeps the same color on every line; levels below 2 show '!' in the cell.
        fun stripe(level: Int, key: Any?) = run {
            val (h, s, l) = key.hashToHSLColor()
            (TextColors.white on TextColors.hsl(
                h,
                s,
                l
            )).invoke(if (level < 2) "!" else " ")
        }

        val statusBar = "\uD83D\uDCA1 Type -S<return> to toggle wrapping. / to search. Arrow keys to move. Stripes indicate threads/source files."
        // The status bar is padded with spaces to the terminal width; the padding count is never
        // negative.
        output.append((TextColors.brightWhite on TextColors.blue).invoke(statusBar + " ".repeat(maxOf(0, t.info.width - statusBar.length))))
        output.append('\n')

        FileChannel.open(this).use { channel ->
            Channels.newInputStream(channel).bufferedReader().lineSequence().forEach { line ->
                val endOfHeaderIndex = line.indexOf('|')
                if (line.startsWith('L') && endOfHeaderIndex != -1) {
                    // The header runs from the fixed prefix up to the pipe. Its first word is the
                    // uptime, and the text after it, up to any ':', is the source file or class.
                    val header = line.substring(headerSize until endOfHeaderIndex - 1)
                    val codeLocation = header.substringAfter(" ").split(':').firstOrNull()
                    var headerString = header.substringBefore(" ")

                    var threadId = -1
                    // Tag the header with the thread ID when the log line carries one.
                    if (line[3] == 'T') {
                        // The thread id comes from columns 4 to 7 and is shown, padded to five
                        // characters, after the uptime.
                        threadId = line.substring(4..7).trim().toInt()
                        headerString += (" T$threadId").padEnd(5)
                    }
                    // Skips the pipe and the two spaces that follow it in the format.
                    val message = line.substring(endOfHeaderIndex + 3)

                    // The level digit sits at index 1; for example, L1 gets a red header and a
                    // bold message, while L5 gets a gray header and a dim message.
                    val level = line[1].digitToInt()

                    stripes = if (codeLocation != null) {
                        stripe(level, threadId) + stripe(level, codeLocation)
                    } else
                        "  "

                    headerSizeWithoutColor = headerString.length
                    headerBackground = when (level) {
                        1 -> TextColors.red
                        2 -> TextColors.brightYellow
                        else -> TextColors.gray(0.2)
                    }
                    headerForeground = when (level) {
                        2 -> TextColors.black
                        4, 5 -> TextColors.white
                        else -> TextColors.brightWhite
                    }
                    messageStyle = when (level) {
                        4 -> TextStyle()
                        5 -> TextStyle(dim = true)
                        else -> TextStyle(bold = true)
                    }
                    val styledHeader = (headerForeground!! on headerBackground!!).invoke(headerString)

                    output.append(t.render(styledHeader + stripes + " " + messageStyle!!.invoke(message)))
                    output.append('\n')
                } else if (line.startsWith(EXITED_WITH_CODE)) {
                    output.append(line)
                    output.append('\n')
                } else {
                    // continuation of log entry
                    val header = (headerForeground!! on headerBackground!!).invoke(" ".repeat(headerSizeWithoutColor))
                    output.append(t.render(header + stripes + " " + messageStyle!!.invoke(line.drop(2))))
                    output.append('\n')
                }
                output.flush()
            }
        }
    }

    /**
     * Provider shutdown flushes and closes tinylog's writers first; "Exited with code N" is then
     * appended to the latest log, where the log viewer recognizes it.
     */
    private fun shutdownLogging(exitCode: Int) {
        if (loggingShutdownAlready.getAndSet(true)) return
        Logger.debug { "Shutting down logging." }

        // Shut down logging synchronously so that the exit code is written after the last log.
        ProviderRegistry.getLoggingProvider().shutdown()

        val logFile = app.pathToLogging.resolve(LATEST_LOG)
        if (logFile.exists()) {
            logFile.outputStream(StandardOpenOption.APPEND).writer().use {
                it.appendLine("$EXITED_WITH_CODE$exitCode")
            }
        }
    }

    companion object {
        private const val EULA_FILE_NAME = "EULA.md"
    }
}
