package hydraulic.utils.os

import java.nio.file.Path

/**
 * The folders where an application keeps its files, following the conventions of the current operating system.
 */
class OperatingSystemPaths(val localCache: Path, val persistent: Path, val configuration: Path, val logging: Path) {
    companion object {
        /**
         * Linux follows XDG (logs go under the cache folder), macOS uses ~/Library, and Windows uses %LOCALAPPDATA%
         * and %APPDATA% with the vendor, if any, as a parent folder.
         */
        @JvmStatic
        fun current(vendor: String?, appName: String): OperatingSystemPaths {
            val home = Path.of(System.getProperty("user.home"))
            // A variable that is set but blank counts as unset; the fallback lies under the home
            // folder.
            fun base(variable: String, fallback: String): Path =
                System.getenv(variable)?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: home.resolve(fallback)
            return when {
                CurrentOperatingSystem.isRunningOnWindows() -> {
                    // A null vendor is left out: vendor "Acme" and app "Tool" give
                    // LOCALAPPDATA/Acme/Tool.
                    val local = listOfNotNull(vendor, appName).fold(base("LOCALAPPDATA", "AppData/Local"), Path::resolve)
                    val roaming = listOfNotNull(vendor, appName).fold(base("APPDATA", "AppData/Roaming"), Path::resolve)
                    // Cache and logs stay on the machine, under the local folder; data and
                    // configuration go under the roaming one.
                    OperatingSystemPaths(local.resolve("Cache"), roaming.resolve("Data"), roaming.resolve("Config"), local.resolve("Logs"))
                }

                // macOS ignores the vendor and uses appName as given, without pathify.
                System.getProperty("os.name").startsWith("Mac") -> {
                    val library = home.resolve("Library")
                    OperatingSystemPaths(
                        library.resolve("Caches").resolve(appName),
                        library.resolve("Application Support").resolve(appName),
                        library.resolve("Preferences").resolve(appName),
                        library.resolve("Logs").resolve(appName)
                    )
                }

                else -> {
                    // Linux folders use the pathified name: "My Tool" gives "my-tool".
                    val name = pathify(appName)
                    val cache = base("XDG_CACHE_HOME", ".cache").resolve(name)
                    OperatingSystemPaths(
                        cache,
                        base("XDG_DATA_HOME", ".local/share").resolve(name),
                        base("XDG_CONFIG_HOME", ".config").resolve(name),
                        cache.resolve("logs")
                    )
                }
            }
        }

        /**
         * Lower case, with each run of other characters turned into a single '-': "My Tool" gives "my-tool".
         */
        @JvmStatic
        fun pathify(name: String): String = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }
}
