package hydraulic.app.impl.template;

import hydraulic.app.Application;
import hydraulic.app.impl.AppFrameworkRuntime;
import hydraulic.app.impl.BaseFlags;
import hydraulic.app.impl.InternalAccess;
import hydraulic.types.progress.Progress;
import hydraulic.utils.os.OperatingSystemPaths;

import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.spi.ToolProvider;

import org.jetbrains.annotations.NotNull;

import picocli.CommandLine;

/// The default application object, which must invoke the command-line interface of the application.
@CommandLine.Command(
        name = "APP_CLI_NAME",
        versionProvider = APP_OBJECT_NAME.class,
        description = "APP_DESCRIPTION",
        descriptionHeading = "%n",
        optionListHeading = "%n@|underline Options|@%n",
        commandListHeading = "%n@|underline Commands|@%n",
        usageHelpAutoWidth = true)
public class APP_OBJECT_NAME extends SUPER_CLASS implements Application, InternalAccess, CommandLine.IVersionProvider {

    /// The URL at which bug reports may be submitted.
    private static URI BUG_SUBMISSION_URL = null;

    /// Whether standard output is meant to be read by people.
    private static boolean STDOUT_IS_FOR_HUMANS = true;

    /// The URL at which a crash report may be submitted.
    private static URI CRASH_REPORT_URL = null;

    /// The applications single global instance.
    public static SUPER_CLASS app;

    /**
     * Initialised before the instance fields below, because static initialisers run at class load;
     * the four directory option defaults read from it.
     */
    private static OperatingSystemPaths applicationPaths =
            OperatingSystemPaths.current(
                    "VENDOR_NAME",
                    "APP_DISPLAY_NAME");


    /**
     * Picocli fills this mixin's options when the command line is parsed, so it is null before
     * parsing.
     */
    @CommandLine.Mixin
    BaseFlags baseFlags;

    /// Application metadata.
    @NotNull
    public static Application.Metadata metadata =
            new Application.Metadata(
                    "APP_DISPLAY_NAME",
                    "APP_CLI_NAME",
                    "VENDOR_NAME",
                    version(),
                    STDOUT_IS_FOR_HUMANS,
                    "APP_DESCRIPTION",
                    BUG_SUBMISSION_URL,
                    CRASH_REPORT_URL);


    /// An absolute path to a directory for local-only cache files that you are free to delete.
    @CommandLine.Option(
            names = "--cache-dir",
            description = "Where to store cache files that you are free to delete. Defaults to ${DEFAULT-VALUE}",
            paramLabel = "DIR",
            order = 90)
    private Path pathToCache = applicationPaths.getLocalCache();

    /// An absolute path to a directory for storing app-private data.
    @CommandLine.Option(
            names = "--data-dir",
            description = "Where to store app-private data. Defaults to ${DEFAULT-VALUE}",
            paramLabel = "DIR",
            order = 90)
    private Path pathToPersistentData = applicationPaths.getPersistent();

    /// An absolute path to a directory for storing per-user configuration.
    @CommandLine.Option(
            names = "--conf-dir",
            description = "The directory where per-user settings are stored. Defaults to ${DEFAULT-VALUE}",
            paramLabel = "DIR",
            order = 90)
    private Path pathToConfiguration = applicationPaths.getConfiguration();

    /// An absolute path to a directory for storing log files.
    @CommandLine.Option(
            names = "--logs-dir",
            description = "Where to store per-execution log files. Defaults to ${DEFAULT-VALUE}",
            paramLabel = "DIR",
            order = 90)
    private Path pathToLogging = applicationPaths.getLogging();

    /// The default entry point to a java application
    public static void main(String[] args) {
        try {
            // Recorded before anything else so that startup timing covers object creation and
            // framework initialisation.
            AppFrameworkRuntime.setStartupNanoTime(System.nanoTime());
            APP_OBJECT_NAME instance = CREATE_APP_OBJECT();
            // Published before init so that code run during startup can reach the global instance
            // through app.
            app = instance;
            AppFrameworkRuntime.init(instance, metadata, args, OBJECT_FACTORY);
        } catch (Exception any) {
            // Any failure during startup is printed and ends the process with status 1, not an
            // uncaught-exception exit.
            any.printStackTrace();
            System.exit(1);
        }
    }

    /// Alternative entry point for testing.
    public static SUPER_CLASS test(final String... args) throws Exception {
        // Unlike main, this entry point does not record a startup time, and exceptions propagate
        // to the caller.
        APP_OBJECT_NAME instance = CREATE_APP_OBJECT();
        app = instance;
        try {
            AppFrameworkRuntime.test(instance, OBJECT_FACTORY, args);
        } finally {
            // The application is closed even when the run throws, but only if it implements
            // AutoCloseable; the closed instance is still returned.
            if (instance instanceof AutoCloseable closeableApp) {
                closeableApp.close();
            }
        }
        return instance;
    }

    /**
     * The app.version system property takes precedence over the built-in version string.
     */
    private static String version() {
        String property = System.getProperty("app.version");
        if (property != null) {
            return property;
        }
        return "APP_VERSION";
    }

    @Override
    public @NotNull Metadata getApplicationMetadata() {
        return metadata;
    }

    /**
     * Called by picocli through IVersionProvider to print version output.
     */
    public String[] getVersion() throws Exception {
        return AppFrameworkRuntime.versionArray(
                metadata.getVendor(),
                metadata.getDisplayName(),
                metadata.getVersion(),
                "SUPER_CLASS");
    }

    @Override
    public @NotNull Path getPathToCache() {
        return pathToCache;
    }

    @Override
    public @NotNull Path getPathToPersistentData() {
        return pathToPersistentData;
    }

    @Override
    public @NotNull Path getPathToConfiguration() {
        return pathToConfiguration;
    }

    @Override
    public @NotNull BaseFlags getBaseFlags() {
        return baseFlags;
    }

    @Override
    public @NotNull Path getPathToLogging() {
        return pathToLogging;
    }

    @Override
    public @NotNull Path getPathToAppFiles() {
        // Unlike the other directories, this has no default and no command-line option; it exists
        // only when the launcher sets app.dir.
        String property = System.getProperty("app.dir");
        if (property == null) {
            throw new UnsupportedOperationException("The app.dir system property is not set.");
        }
        return Paths.get(property);
    }

    @Override
    public @NotNull Progress.Consumer getProgressTracker() {
        // Resolved lazily on first request, so a tracker set earlier through trackProgressWith is
        // never replaced.
        if (progress == null) {
            progress = AppFrameworkRuntime.getDefaultGlobalProgressTracker();
        }
        return progress;
    }

    @Override
    public APP_OBJECT_NAME trackProgressWith(@NotNull Progress.Consumer progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public void submitAsTelemetry(@NotNull String eventName, @NotNull String payload) {
        AppFrameworkRuntime.submitAsTelemetry(this, eventName, payload);
    }


    @Override
    public void redactToken(@NotNull String token) {
        AppFrameworkRuntime.redactToken(token);
    }

    /**
     * Returns null as written, so main, test and Tool.run would all fail on first use of the
     * instance until this body constructs the application object.
     */
    private static APP_OBJECT_NAME CREATE_APP_OBJECT() {
        return null;
    }

    private static CommandLine.IFactory OBJECT_FACTORY = null;

    private Progress.Consumer progress = null;

    /// Exposes the application as a JDK tool.
    public static class Tool implements ToolProvider, Progress.Trackable {
        /**
         * Stays null unless trackProgressWith is called, in which case the application keeps its
         * own default tracker.
         */
        private Progress.Consumer progressTracker = null;

        @Override
        public String name() {
            return "APP_CLI_NAME";
        }

        @Override
        public @NotNull Tool trackProgressWith(@NotNull Progress.Consumer progressTracker) {
            this.progressTracker = progressTracker;
            return this;
        }

        @Override
        public int run(PrintWriter stdOut, PrintWriter stdErr, String... args) {
            // Each run creates a new application object, so tool invocations share no per-instance
            // state, and app is not updated.
            APP_OBJECT_NAME instance = APP_OBJECT_NAME.CREATE_APP_OBJECT();
            if (progressTracker != null) {
                instance.trackProgressWith(progressTracker);
            }
            return AppFrameworkRuntime.runFromToolProvider(instance, OBJECT_FACTORY, stdOut, stdErr, args);
        }
    }
}
