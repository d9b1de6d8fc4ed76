package hydraulic.app

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Builds small annotated applications as a user's build does (javac, which finds the processor through its
 * registration) and runs them in a child JVM, since `main` exits the process.
 */
object AppHarness {
    /**
     * Surefire's test classpath when the tests run under it, else this JVM's own; javac and the
     * child JVMs use it to find the framework.
     */
    val classPath: String = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")

    class Compilation(val dir: Path, val ok: Boolean, val diagnostics: String)

    class Run(val exitCode: Int, val out: String, val err: String) {
        override fun toString() = "exit code $exitCode\n--- out:\n$out\n--- err:\n$err"
    }

    /** Compiles [sources] and copies [resources] into the output, each keyed by its path under the root. */
    fun compile(sources: Map<String, String>, resources: Map<String, String> = emptyMap()): Compilation {
        val dir = Files.createTempDirectory("app")
        // Resources go straight into classes/, the javac output folder, so they sit next to the
        // compiled classes on the child's classpath.
        val sourceFiles = sources.map { (path, text) -> write(dir.resolve("src/$path"), text).toFile() }
        resources.forEach { (path, text) -> write(dir.resolve("classes/$path"), text) }
        val compiler = ToolProvider.getSystemJavaCompiler()
        val diagnostics = DiagnosticCollector<JavaFileObject>()
        val ok = compiler.getStandardFileManager(null, null, null).use { files ->
            val options = listOf("-d", dir.resolve("classes").toString(), "-cp", classPath)
            // No processor is named, so javac finds it on the classpath through its registration,
            // as a user's build would.
            compiler.getTask(null, files, diagnostics, options, null, files.getJavaFileObjectsFromFiles(sourceFiles)).call()
        }
        return Compilation(dir, ok, diagnostics.diagnostics.joinToString("\n") { it.getMessage(null) })
    }

    fun build(vararg sources: Pair<String, String>, resources: Map<String, String> = emptyMap()): Path =
        compile(sources.toMap(), resources).also { check(it.ok) { it.diagnostics } }.dir

    /**
     * Runs [mainClass] with a home folder of its own inside [dir], so that its files land there. With [pty], it runs
     * under `script`, in a pseudo-terminal that [input] is typed into.
     */
    fun run(
        dir: Path, mainClass: String, vararg args: String,
        env: Map<String, String> = emptyMap(), jvmArgs: List<String> = emptyList(), input: String = "", pty: Boolean = false
    ): Run {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Pointing user.home into dir makes the app write its files inside the temporary folder.
        val command = listOf(java, "-Duser.home=${dir.resolve("home")}") + jvmArgs +
                listOf("-cp", classPath + File.pathSeparator + dir.resolve("classes"), mainClass) + args
        val builder = if (pty) {
            // -e makes script return the child's exit code, and /dev/null discards its transcript;
            // the fixed 120x40 size keeps output width the same on any host.
            ProcessBuilder("script", "-qec", "stty cols 120 rows 40; " + command.joinToString(" ") { "'$it'" }, "/dev/null")
        } else ProcessBuilder(command)
        // Removes the variables that would change an app's folders, licence handling, logging or
        // CI behaviour, so results do not depend on the host.
        builder.environment().keys.removeIf { it.startsWith("XDG_") || it.endsWith("_AGREE_TO_LICENSE") || it == "LOGGING" || it == "CI" }
        if (pty) builder.environment()["TERM"] = "xterm-256color"
        // env is applied last, so a test can set any of the removed variables again.
        builder.environment().putAll(env)
        val out = dir.resolve("out.txt")
        val err = dir.resolve("err.txt")
        val process = builder.directory(dir.toFile()).redirectOutput(out.toFile()).redirectError(err.toFile()).start()
        // Closing standard input after writing gives the app end of input rather than leaving it
        // waiting.
        process.outputStream.use { it.write(input.toByteArray()) }
        // A child still running after 60 seconds is killed, and the run fails.
        check(process.waitFor(60, TimeUnit.SECONDS)) { process.destroyForcibly(); "$mainClass timed out" }
        return Run(process.exitValue(), out.readText(), err.readText())
    }

    /** The folder where the applications run by [run] in [dir] keep their logs, for the given CLI name. */
    fun logs(dir: Path, cliName: String): Path = dir.resolve("home/.cache/$cliName/logs")

    private fun write(path: Path, text: String): Path = path.also { it.parent.createDirectories(); it.writeText(text) }
}
