package hydraulic.utils.os

/**
 * Facts about the operating system this JVM runs on.
 */
object CurrentOperatingSystem {
    /**
     * Any os.name value that starts with "Windows" counts.
     */
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
