/*
 * Checks the text helpers the framework builds on. Class names are turned into title-case display
 * names and then into command names, hashToHSLColor must be stable and stay within dark ranges,
 * and PatternStyledTerminalText must resolve overlapping matches.
 */
package hydraulic.kotlin.utils.text

import com.github.ajalt.mordant.rendering.TextColors
import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.utils.hashing.hashToHSLColor
import hydraulic.utils.os.OperatingSystemPaths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NamingAndStylingTest {
    @Test
    fun `class names become display names and then command names`() {
        assertEquals("My Tool", "MyTool".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        assertEquals("URL Parser", "URLParser".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        // Digits stay attached to the letters before them.
        assertEquals("Http2 Client", "http2Client".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        assertEquals("my-tool", OperatingSystemPaths.pathify("My Tool"))
        // Each run of other characters becomes one hyphen, a trailing run is dropped, and the
        // result is lower case.
        assertEquals("c-tools-2", OperatingSystemPaths.pathify("C++ Tools (2)!"))
    }

    @Test
    fun `log stripes get one dark colour per value`() {
        assertEquals("main".hashToHSLColor(), "main".hashToHSLColor())
        // The inputs include null, a negative number, Int.MIN_VALUE (whose negation overflows) and
        // a long string; each must land in the ranges.
        for (value in listOf(null, 1, -7, "Thread-12", Int.MIN_VALUE, "a".repeat(40))) {
            val (hue, saturation, lightness) = value.hashToHSLColor()
            assertTrue(hue in 0 until 360 && saturation in 0.4f..0.85f && lightness in 0.15f..0.4f, "$value")
        }
    }

    @Test
    fun `overlapping style rules keep the earliest match and every character`() {
        // Red matches "42" at index 3 and blue's "2-4" starts at 4, so red wins. Blue is dropped
        // entirely, and the "-" it covered is kept unstyled.
        val text = PatternStyledTerminalText("id 42-43", mapOf(Regex("[0-9]+") to TextColors.red, Regex("2-4") to TextColors.blue))
        assertEquals("id ${TextColors.red("42")}-${TextColors.red("43")}", text.call())
    }
}
