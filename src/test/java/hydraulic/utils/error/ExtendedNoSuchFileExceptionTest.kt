/*
 * Checks the hints ExtendedNoSuchFileException derives for a missing path: the nearest existing
 * parent, its sorted contents, the most similar name, and a message that lists the contents only
 * when that parent lies inside an allowed set. The fixture folder holds one file and one
 * directory.
 */
package hydraulic.utils.error

import java.nio.file.Files
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ExtendedNoSuchFileExceptionTest {
    /**
     * toRealPath resolves any symbolic links in the temporary path before the expected strings are
     * built from it.
     */
    private val folder = Files.createTempDirectory("missing").toRealPath().also {
        it.resolve("report.txt").createFile()
        it.resolve("data").createDirectory()
    }

    @Test
    fun `hints come from the nearest folder that exists`() {
        // Neither dta nor dta/inner exists, so folder is the nearest parent, and "data" is the
        // closest name to "dta".
        val deep = ExtendedNoSuchFileException(folder.resolve("dta/inner/file.txt"), "needed for the run")
        assertEquals("$folder", deep.descriptionOfRelativePath)
        assertEquals(listOf(folder.resolve("data"), folder.resolve("report.txt")), deep.contentsOfNearestParent)
        assertEquals("data", deep.mostSimilarFileName)
        assertEquals("${folder.resolve("dta/inner/file.txt")}: needed for the run", deep.messagePlusJustification)
        // A name like none of the contents gives no suggestion.
        assertNull(ExtendedNoSuchFileException(folder.resolve("unrelated-name.bin")).mostSimilarFileName)
    }

    @Test
    fun `the logged message lists the folder's contents only inside the allowed folders`() {
        val missing = ExtendedNoSuchFileException(folder.resolve("reprt.txt"))
        assertEquals("${folder.resolve("reprt.txt")}", missing.message)
        // The contents are added to the message only once an allowed folder contains folder.
        missing.parentsInWhichContentsLoggingIsOK = setOf(folder.parent.resolve("elsewhere"))
        assertEquals("${folder.resolve("reprt.txt")}", missing.message)
        missing.parentsInWhichContentsLoggingIsOK = setOf(folder.parent)
        assertEquals("${folder.resolve("reprt.txt")}\nContents of $folder: data, report.txt", missing.message)
    }
}
