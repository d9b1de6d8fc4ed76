/*
 * Builds a command that ships an EULA.md resource and checks how the generated application asks
 * for, records and checks agreement to that licence before running the command. Each run names its
 * own cache folder, where the agreed version is written to a license-agreement file, so tests do
 * not share agreement state. Typed answers need a pseudo-terminal, which licensed turns on
 * whenever input is given.
 */
package hydraulic.app

import hydraulic.app.AppHarness.build
import hydraulic.app.AppHarness.run
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseAgreementTest {
    companion object {
        private fun app(name: String) = "lic/$name.java" to """
            package lic;
            @hydraulic.app.Application.Generate(stdOutIsForHumans = true)
            @picocli.CommandLine.Command
            public class $name implements Runnable { public void run() { System.out.println("command ran"); } }
        """.trimIndent()

        /**
         * The tests expect version 3 in every message, the number in this heading.
         */
        private val dir by lazy { build(app("Licensed"), resources = mapOf("EULA.md" to "# Licence, version 3\n\nYou may use this.\n")) }

        /** Runs the licensed application with a cache folder of its own, where the agreement is kept. */
        private fun licensed(cache: String, vararg args: String, env: Map<String, String> = emptyMap(), input: String? = null) =
            run(dir, "lic.LicensedApplication", "--cache-dir=$cache", *args, env = env, input = input.orEmpty(), pty = input != null)

        /**
         * The file holds the agreed version as plain text, for example "3".
         */
        private fun agreement(cache: String) = dir.resolve(cache).resolve("license-agreement")
    }

    @Test
    fun `the agreement is asked for once in a terminal, and refused without one`() {
        val agreed = licensed("typed", input = "agree\n")
        assertTrue("You may use this." in agreed.out && "command ran" in agreed.out, agreed.toString())
        assertEquals("3", agreement("typed").readText())
        val next = licensed("typed")
        // Once agreed, the next run prints only the command's own output.
        assertEquals(0 to "command ran\n", next.exitCode to next.out)

        val refused = licensed("refused", input = "no\n")
        assertEquals(2, refused.exitCode)
        assertTrue("You must agree to the license before using this software." in refused.out, refused.out)
        assertFalse(agreement("refused").exists())

        val noTerminal = licensed("none")
        assertEquals(2, noTerminal.exitCode)
        // The environment variable's name is built from the app's name in upper case.
        assertTrue("Use the --agree-to-license=3 flag or set LICENSED_AGREE_TO_LICENSE=3" in noTerminal.out, noTerminal.out)
        assertFalse("command ran" in noTerminal.out)
    }

    @Test
    fun `agreement by variable or flag counts from the current version up`() {
        assertTrue("command ran" in licensed("variable", env = mapOf("LICENSED_AGREE_TO_LICENSE" to "3")).out)
        assertEquals("3", agreement("variable").readText())
        // A flag naming a later version, 4, is accepted and stored as 4. An earlier version, 2, is
        // refused below.
        assertTrue("command ran" in licensed("flag", "--agree-to-license=4").out)
        assertEquals("4", agreement("flag").readText())

        val old = licensed("old", env = mapOf("LICENSED_AGREE_TO_LICENSE" to "2"))
        assertEquals(2, old.exitCode)
        assertTrue("is agreeing to a previous version" in old.out.replace("\n", " "), old.out)
        dir.resolve("stored").createDirectories()
        // A stored agreement to version 2 is out of date, so the current text is shown again with
        // a notice that it has been updated.
        agreement("stored").writeText("2")
        assertTrue(licensed("stored").out.startsWith("Please review this updated license agreement.\n# Licence, version 3"))

        // An app with no EULA resource does not get the flag at all, so picocli rejects it as an
        // unknown option.
        val plain = build(app("Unlicensed"))
        val flagged = run(plain, "lic.UnlicensedApplication", "--agree-to-license=3")
        assertTrue(flagged.exitCode == 2 && "Unknown option: '--agree-to-license=3'" in flagged.err, flagged.toString())
    }

    @Test
    fun `show-legal prints the notices, or that there are none, instead of running the command`() {
        // app.dir points the app at dir, where it looks for legal/NOTICES.
        val appDir = listOf("-Dapp.dir=$dir")
        val none = run(dir, "lic.LicensedApplication", "--show-legal", jvmArgs = appDir)
        assertEquals(0 to "There are no obligatory legal notices for this app.\n", none.exitCode to none.out)

        dir.resolve("legal").createDirectories().resolve("NOTICES").writeText("Uses picocli (Apache 2.0)")
        val notices = run(dir, "lic.LicensedApplication", "--show-legal", jvmArgs = appDir)
        assertEquals(0 to "Uses picocli (Apache 2.0)", notices.exitCode to notices.out.trim())
    }
}
