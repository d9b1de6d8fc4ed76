package hydraulic.app

import hydraulic.types.progress.Progress
import java.net.URI
import java.nio.file.Path
import java.util.Objects
import picocli.CommandLine

/**
 * An application run by this framework.
 *
 * Implementations supply the application metadata and the directories the application works with.
 */
public interface Application : Progress.Trackable, AutoCloseable {

    /**
     * Marks a class as an application and holds the metadata its [Application] implementation is built from.
     */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    public annotation class Generate(

        /**
         * The human-readable application display name.
         */

        val displayName: String = "",

        /**
         * The application name to be used on the command line.
         */
        val cliName: String = "",

        /**
         * The name (or organization name) of the creator of the app.
         */
        val vendor: String = "",

        /**
         * A free-form description of the application.
         */
        val description: String = "",

        /**
         * The version of the application.
         */
        val version: String = "",

        /**
         * Where users can submit bug reports.
         */
        val bugSubmissionURL: String = "",

        /**
         * Where crash reports and telemetry are sent.
         */
        val crashReportURL: String = "",

        /**
         * Whether this application uses a cache directory.
         */
        val usesCache: Boolean = true,

        /**
         * Whether this application stores private data files.
         */
        val usesPrivateDataFiles: Boolean = true,

        /**
         * Whether standard output is meant to be read by humans rather than by other programs.
         */
        val stdOutIsForHumans: Boolean = false,
    )

    /**
     * Command line app metadata, used to populate its [--help][CommandLine.usage] message and other derived strings.
     *
     * @property displayName The human-readable application display name.
     * @property cliName The application name to be used on the command line.
     * @property vendor The name (or organization name) of the creator of the app, if any.
     * @property description A free-form description of the application.
     * @property version The version of the application.
     * @property stdOutIsForHumans See [Generate.stdOutIsForHumans].
     * @property bugSubmissionURL Where users can submit bug reports, if any.
     * @property crashReportURL Where crash reports and telemetry are posted, if any.
     */
    public class Metadata @JvmOverloads constructor(
        public val displayName: String,
        public val cliName: String,
        public val vendor: String?,
        public val version: String,
        public val stdOutIsForHumans: Boolean,

        public val description: String? = null,
        public val bugSubmissionURL: URI? = null,
        public val crashReportURL: URI? = null,
    ) {
        /**
         * Equality compares only the display name, CLI name, vendor, description and version;
         * stdOutIsForHumans and both URLs are ignored.
         */
        override fun equals(other: Any?): Boolean =
            other is Metadata && displayName == other.displayName && cliName == other.cliName &&
                    vendor == other.vendor && description == other.description && version == other.version

        override fun hashCode(): Int =
            Objects.hash(displayName, cliName, vendor, description, vendor)

        /**
         * Produces the vendor, name, version and CLI name, then the description after a blank
         * line. For example, with no vendor, "Tool", "1.0" and "tool" it gives "Tool 1.0 (tool)".
         */
        override fun toString(): String {
            // The trailing space is added only when a vendor is present, so a null vendor leaves
            // no leading gap.
            val vendorPrefix = if (vendor != null) "$vendor " else ""
            // A blank description is treated like a null one, so no empty paragraph is appended.
            val descriptionParagraph = if (description != null && description.isNotBlank()) {
                "${System.lineSeparator().repeat(2)}$description"
            } else {
                ""
            }
            // The description string already begins with its own separator, so nothing is inserted
            // between the parenthesis and it.
            return "$vendorPrefix$displayName $version ($cliName)$descriptionParagraph"
        }
    }

    /**
     * The application metadata.
     */
    public val applicationMetadata: Metadata

    /**
     * The location of the cache directory.
     */
    public val pathToCache: Path get() = throw UnsupportedOperationException("This application uses no cache directory.")

    /**
     * The location of the persistent data files directory.
     */
    public val pathToPersistentData: Path get() = throw UnsupportedOperationException("This application stores no private data files.")

    /**
     * The location of the configuration directory.
     */
    public val pathToConfiguration: Path

    /**
     * The location of the application's own files.
     */
    public val pathToAppFiles: Path

    /**
     * The global progress tracker associated with the current running instance.
     */
    public val progressTracker: Progress.Consumer

    /**
     * Subclasses can override this method to make changes to the [CommandLine] parser
     * (e.g. set `useSimplifiedAtFiles`).
     *
     * It is called before any command is executed, so it must not rely on [init] having run.
     */
    public fun customizeCommandLineParser(picocli: CommandLine) {}

    /**
     * Submits [content] as telemetry; [staticUserFacingDescription] describes it in the log.
     */
    public fun submitAsTelemetry(content: String, staticUserFacingDescription: String)

    /**
     * If passed to this function, this sensitive string will be redacted from log output.
     */
    public fun redactToken(token: String)

    /**
     * Hook for preprocessing the command line arguments. Does nothing by default.
     */
    public fun preprocessArgs() {}

    /**
     * Initializes the application.
     */
    public fun init() {}

    /**
     * Empty by default so implementations holding no resources need not override it.
     */
    override fun close() {}

}
