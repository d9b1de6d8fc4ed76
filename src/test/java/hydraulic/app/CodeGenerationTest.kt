/*
 * Tests the generated applications end to end: five sample sources are compiled once with javac,
 * and their generated classes are run in child JVMs. Assertions check exit codes, standard output,
 * the ToolProvider registration file, log contents and compiler diagnostics. Every test shares the
 * one output folder, and each child runs with that folder as its working directory and its home
 * beneath it, so relative paths and logs land there.
 */
package hydraulic.app

import hydraulic.app.AppHarness.build
import hydraulic.app.AppHarness.compile
import hydraulic.app.AppHarness.run
import kotlin.io.path.exists
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CodeGenerationTest {
    companion object {
        /**
         * The exit code is the positional number, 0 by default, and --fail throws from call; init
         * and close print so that their order around call can be checked.
         */
        private val tool = """
            package com.example.tools;
            import hydraulic.app.Application;
            import picocli.CommandLine;
            @Application.Generate(description = "Counts things.", version = "1.5")
            @CommandLine.Command
            public class MyTool implements java.util.concurrent.Callable<Integer> {
                @CommandLine.Parameters(defaultValue = "0") int code;
                @CommandLine.Option(names = "--fail") boolean fail;
                public void init() { System.out.println("init"); }
                public Integer call() {
                    System.out.println("run " + code);
                    if (fail) throw new IllegalStateException("boom");
                    return code;
                }
                public void close() { System.out.println("close"); }
            }
        """.trimIndent()

        /**
         * Has no cache, no private data and vendor "-"; it prints whether asking for the data
         * folder throws and where the app files are.
         */
        private val bare = """
            package tools;
            import hydraulic.app.Application;
            @Application.Generate(vendor = "-", usesCache = false, usesPrivateDataFiles = false, stdOutIsForHumans = true,
                    bugSubmissionURL = "mailto:bugs@example.com", crashReportURL = "http://localhost:9/crash")
            @picocli.CommandLine.Command
            public class Bare implements Runnable {
                public void run() {
                    Application app = (Application) BareApplication.app;
                    try { app.getPathToPersistentData(); } catch (UnsupportedOperationException e) { System.out.println("no data dir"); }
                    System.out.println("app files " + app.getPathToAppFiles());
                }
            }
        """.trimIndent()

        /**
         * Has a static create method; the test expects both the application and its subcommand to
         * be built through it.
         */
        private val factory = """
            package org.acme;
            import picocli.CommandLine;
            @hydraulic.app.Application.Generate
            @CommandLine.Command(subcommands = Factory.Sub.class)
            public class Factory {
                public static <T> T create(Class<T> type) {
                    System.out.println("create " + type.getSimpleName());
                    try { return type.getDeclaredConstructor().newInstance(); } catch (Exception e) { throw new RuntimeException(e); }
                }
                @CommandLine.Command(name = "sub")
                public static class Sub implements Runnable { public void run() { System.out.println("sub ran"); } }
            }
        """.trimIndent()

        /**
         * A nested annotated class with no command body, checking that its application still gets
         * a name, a package and a registration.
         */
        private val nested = """
            package tools;
            public class Outer {
                @hydraulic.app.Application.Generate @picocli.CommandLine.Command
                public static class Nested {}
            }
        """.trimIndent()

        /**
         * With "tool" it looks up the provider named my-tool and prints the exit code it returns;
         * otherwise it calls test and prints whether that threw.
         */
        private val driver = """
            package com.example.tools;
            public class Driver {
                public static void main(String[] args) {
                    if (args[0].equals("tool")) {
                        System.out.println("tool exit " + java.util.spi.ToolProvider.findFirst("my-tool").orElseThrow().run(System.out, System.err, args[1]));
                        return;
                    }
                    try { MyToolApplication.test(args[1]); System.out.println("test passed"); }
                    catch (Exception e) { System.out.println("test threw " + e); }
                }
            }
        """.trimIndent()

        /**
         * Lazy, so the compilation happens once, in whichever test first needs it; build fails
         * with the javac diagnostics if any source does not compile.
         */
        private val dir by lazy {
            build(
                "com/example/tools/MyTool.java" to tool, "com/example/tools/Driver.java" to driver,
                "tools/Bare.java" to bare, "org/acme/Factory.java" to factory, "tools/Outer.java" to nested,
                resources = mapOf("com/example/tools/MyTool.version.txt" to "Build 42\n")
            )
        }
    }

    @Test
    fun `names are derived and the tools registered, and misuse is a compiler error`() {
        // One Tool class per generated application, the nested one included.
        assertEquals(
            setOf(
                "com.example.tools.MyToolApplication\$Tool", "tools.BareApplication\$Tool", "org.acme.FactoryApplication\$Tool",
                "tools.NestedApplication\$Tool"
            ),
            dir.resolve("classes/META-INF/services/java.util.spi.ToolProvider").readText().lines().toSet()
        )
        // The last line is taken because the factory prints "create" lines before the version.
        assertEquals("Acme Factory Dev", run(dir, "org.acme.FactoryApplication", "--version").out.trim().lines().last())
        // Vendor "-" leaves no vendor in front of the name; with no version given, Dev is shown.
        assertEquals("Bare Dev", run(dir, "tools.BareApplication", "--version").out.trim())
        // A nested class's application goes in its package, and takes its vendor from it.
        assertEquals("Tools Nested Dev", run(dir, "tools.NestedApplication", "--version").out.trim())

        // Compiled on its own, apart from the shared folder, because it is expected to fail.
        val final = compile(mapOf("p/Fin.java" to "package p;\n@hydraulic.app.Application.Generate public final class Fin {}"))
        assertFalse(final.ok)
        assertTrue("requires the class to be non-final" in final.diagnostics, final.diagnostics)
        // A class whose name already ends in Application is rejected too.
        val named = compile(mapOf("p/MyApplication.java" to "package p;\n@hydraulic.app.Application.Generate public class MyApplication {}"))
        assertFalse(named.ok)
        assertTrue("doesn't end in 'Application'" in named.diagnostics, named.diagnostics)
    }

    @Test
    fun `main runs the command between init and close, and exits with its code`() {
        val result = run(dir, "com.example.tools.MyToolApplication", "3")
        assertEquals(3, result.exitCode, result.toString())
        // Only the first three lines are compared, since more output may follow close.
        assertEquals(listOf("init", "run 3", "close"), result.out.lines().take(3))
    }

    @Test
    fun `help shows the description and version the version file`() {
        val help = run(dir, "com.example.tools.MyToolApplication", "--help").out
        assertTrue(help.startsWith("Usage: my-tool") && "Counts things." in help, help)
        // The name and the annotation's version, a blank line, then the trimmed contents of
        // MyTool.version.txt.
        assertEquals("Example My Tool 1.5\n\nBuild 42", run(dir, "com.example.tools.MyToolApplication", "--version").out.trim())
    }

    @Test
    fun `folders come from the options, and an unused cache is reported as such`() {
        // The relative folders resolve against the child's working directory, the shared output
        // folder.
        val result = run(
            dir, "com.example.tools.MyToolApplication", "--cache-dir=c", "--data-dir=d", "--conf-dir=conf", "--logs-dir=l"
        )
        assertEquals(0, result.exitCode, result.toString())
        assertTrue(dir.resolve("c").exists())
        val log = dir.resolve("l/log.latest.txt").readText()
        // The trailing newline makes sure the cache path is exactly "c" and not merely a prefix.
        assertTrue("Config path:       conf" in log && "Cache path:        c\n" in log, log)

        // app.dir sets the app files folder; without --logs-dir the log lands under the child's
        // home, where AppHarness.logs looks.
        val bare = run(dir, "tools.BareApplication", jvmArgs = listOf("-Dapp.dir=/opt/bare"))
        assertEquals(listOf("no data dir", "app files /opt/bare"), bare.out.lines().take(2), bare.toString())
        assertTrue("Cache path:        <unused>" in AppHarness.logs(dir, "bare").resolve("log.latest.txt").readText())
    }

    @Test
    fun `test entry point, tool provider and factory method`() {
        // A home of its own, so that the check below can show that test created nothing there.
        val home = listOf("-Duser.home=${dir.resolve("test-home")}")
        val thrown = run(dir, "com.example.tools.Driver", "test", "--fail", jvmArgs = home).out
        // endsWith, because the command's own output comes first.
        assertTrue(thrown.endsWith("test threw java.lang.IllegalStateException: boom\n"), thrown)
        val nonZero = run(dir, "com.example.tools.Driver", "test", "4", jvmArgs = home).out
        // A nonzero return makes test throw NonZeroExitCodeException rather than exit.
        assertTrue(nonZero.endsWith("test threw hydraulic.app.NonZeroExitCodeException: The command exited with code 4\n"), nonZero)
        assertFalse(dir.resolve("test-home").exists(), "test() sets up no logging")
        // The registered ToolProvider returns the command's exit code instead of ending the
        // process.
        assertTrue("tool exit 5" in run(dir, "com.example.tools.Driver", "tool", "5").out)

        val factory = run(dir, "org.acme.FactoryApplication", "sub").out
        // Only presence is checked, not the order of the three lines.
        assertTrue("create FactoryApplication" in factory && "create Sub" in factory && "sub ran" in factory, factory)
    }
}
