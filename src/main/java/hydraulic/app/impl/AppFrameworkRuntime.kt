/*
 * Entry points that build the picocli CommandLine around an application. init handles a real run,
 * routing execution through AppFrameworkInstance and ending the process via finish; test runs
 * commands in-process and rethrows their exceptions; runFromToolProvider uses caller-supplied
 * writers. The file also holds the crash report upload and the telemetry helper, which reads the
 * shared instance's startup message.
 */
@file:JvmName("AppFrameworkRuntime")

package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.app.NonZeroExitCodeException
import hydraulic.types.progress.Progress
import hydraulic.utils.grabbag.HTTP
import java.io.PrintWriter
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.kotlin.Logger
import picocli.CommandLine

public const val LATEST_LOG: String = "log.latest.txt"
public const val SHOW_LOG: String = "--show-log"
public const val SHOW_LEGAL: String = "--show-legal"
/**
 * Prefix of the final line of the latest log, written by shutdownLogging and matched by the log
 * viewer.
 */
public const val EXITED_WITH_CODE: String = "Exited with code "

internal var startupNanoTime: Long = 0

/**
 * Assigned by init; submitAsTelemetry reads startupMessage from it, so reading it before init
 * throws as an uninitialized lateinit.
 */
public lateinit var instance: AppFrameworkInstance

@Suppress("LongMethod")
internal fun init(app: InternalAccess, metadata: Application.Metadata, args: Array<String>, objectFactory: CommandLine.IFactory?) {
    try {
        instance = AppFrameworkInstance(app, metadata)
        System.setProperty("picocli.usage.width", "auto")

        val line = CommandLine(app, objectFactory ?: CommandLine.defaultFactory())
            .setExecutionStrategy(instance)
            .setExecutionExceptionHandler(ExceptionHandler(instance))

        app.customizeCommandLineParser(line)

        // The --agree-to-license option is added before parsing, and only when the app has an
        // EULA.
        if (instance.hasEULA) {
            line.commandSpec.addOption(
                CommandLine.Model.OptionSpec.builder(AGREE_TO_LICENSE_FLAG)
                    .description("Automatically accept the specified version of the end user license agreement.")
                    .type(Int::class.java)
                    .build()
            )
        }

        line.commandSpec.parser().collectErrors(true)  // Makes `line.execute` NOT throw exceptions in certain situations

        // previewArgs keeps only the last --show-log; the resulting exit code goes to finish,
        // which never returns.
        val exitCode = line.execute(*instance.previewArgs(args))

        instance.finish(exitCode)
    } catch (e: Error) {
        e.printStackTrace()
        System.exit(70)
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
}

public fun test(app: InternalAccess, objectFactory: CommandLine.IFactory?, vararg args: String) {
    // Skips the framework setup: there is no logging, no EULA, and app.init runs only when a
    // command executes. The handler keeps the latest exception and returns 1; afterwards that
    // exception is rethrown, and otherwise any non-zero code becomes NonZeroExitCodeException.
    val thrownException: AtomicReference<Exception> = AtomicReference()

    val exitCode = CommandLine(app, objectFactory ?: CommandLine.defaultFactory())
        .setExecutionStrategy {
            // Initialize the app only when a command is actually executed.
            app.init()
            CommandLine.RunLast().execute(it)
        }
        .setExecutionExceptionHandler {
                exception, _, _ ->
            // Keep the exception so it can be rethrown once execution is over.
            thrownException.set(exception)
            1
        }.execute(*args)

    thrownException.get()?.let { throw it }
    if (exitCode != 0) {
        throw NonZeroExitCodeException(exitCode)
    }
}

public fun runFromToolProvider(
    app: InternalAccess,
    objectFactory: CommandLine.IFactory?,
    out: PrintWriter,
    err: PrintWriter,
    vararg args: String
): Int {

    // No execution strategy or exception handler is set here, so this path never calls app.init.
    val line = CommandLine(app, objectFactory ?: CommandLine.defaultFactory())
    line.setOut(out)
    line.setErr(err)
    app.customizeCommandLineParser(line)
    return line.execute(*args)
}

public fun versionArray(vendor: String?, displayName: String, version: String, appClassName: String): Array<String> {
    // For example, class a.b.App reads /a/b/App.version.txt; its lines follow the version line
    // after one empty entry.
    val resource = "/" + appClassName.replace('.', '/') + ".version.txt"
    val packageResource = Class.forName(appClassName).getResourceAsStream(resource)
    val versionMessage = listOfNotNull(vendor, displayName, version).joinToString(" ")
    return if (packageResource == null) {
        arrayOf(versionMessage)
    } else {
        arrayOf(versionMessage, "") + packageResource.use {
            it.bufferedReader().readLines()
        }
    }
}

@JvmOverloads
public fun postToCrashHandlerURL(
    app: Application,
    bodyPublisher: HttpRequest.BodyPublisher,
    contentType: String = "text/plain; charset=UTF-8"
): Int {
    val client = HttpClient.newHttpClient()
    val request = HttpRequest.newBuilder(app.applicationMetadata.crashReportURL).run {
        header("Content-Type", contentType)
        // The User-Agent header is added only when HTTP.userAgent is set, as execute does before
        // any request.
        HTTP.userAgent?.let { header("User-Agent", it) }
        POST(bodyPublisher)
        build()
    }
    // The body is read as a string but only the status code is returned; a connection failure
    // propagates as an exception from send.
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    return response.statusCode()
}

internal fun submitAsTelemetry(app: Application, content: String, staticUserFacingDescription: String) {
    if (!app.crashReportEnabled) {
        // Dev versions only send telemetry when it is explicitly enabled
        Logger.info("Not submitting telemetry because this is a dev version: " + staticUserFacingDescription)
        return
    }
    if (app.applicationMetadata.crashReportURL == null) {
        Logger.info("Not submitting telemetry because this app doesn't have a crash report URL: " + staticUserFacingDescription)
        return
    }
    Logger.info("Submitting telemetry: $staticUserFacingDescription")
    // The startup message is prepended so that each submission carries the run's environment
    // summary.
    val requestBodyPublisher = HttpRequest.BodyPublishers.ofString(instance.startupMessage + "\n" + content)
    val status = postToCrashHandlerURL(app, requestBodyPublisher)
    if (status >= 300) {
        Logger.error("Could not submit telemetry to server (got HTTP $status)")
    }
}

internal fun redactToken(token: String) {
    RedactingRollingFileWriter.addRedactionToken(token)
}

public fun secondsSinceMainWasReached(): Double {
    // Truncated to whole milliseconds before dividing, e.g. 1,234,567,890 ns gives 1.234.
    return Duration.ofNanos(System.nanoTime() - startupNanoTime).toMillis() / 1000.0
}

public fun getDefaultGlobalProgressTracker(): Progress.Consumer {
    return globalTracker
}
