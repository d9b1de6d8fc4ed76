package hydraulic.utils.error

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/**
 * A missing file, with hints for the user: the nearest parent folder that exists, what it holds, and the name in
 * it that is closest to the missing one.
 */
class ExtendedNoSuchFileException @JvmOverloads constructor(
    file: Path,
    justification: String? = null
) : NoSuchFileException(file.toString(), null, justification) {
    /**
     * Absolute and normalized so that walking up the parents reaches the root, even for a bare
     * relative name such as "x.txt".
     */
    private val missing = file.toAbsolutePath().normalize()

    private val nearestParent: Path by lazy {
        // Starts at the parent of the missing file; first throws when no ancestor is a directory.
        generateSequence(missing.parent) { it.parent }.first { it.isDirectory() }
    }

    /**
     * Set before the exception is logged. Logs go out in crash reports, so the logged message lists the nearest
     * parent's contents only when that parent lies inside one of these folders.
     */
    var parentsInWhichContentsLoggingIsOK: Set<Path> = emptySet()

    /**
     * The missing file, followed by the justification when there is one.
     */
    val messagePlusJustification: String get() = super.message!!

    /**
     * The nearest parent folder that exists.
     */
    val descriptionOfRelativePath: String get() = nearestParent.toString()

    /**
     * Listed once, on first use, and sorted so that the order is the same on every run.
     */
    val contentsOfNearestParent: List<Path> by lazy { nearestParent.listDirectoryEntries().sorted() }

    /**
     * The entry of the nearest parent whose name is closest to the missing one by edit distance, or null when none is
     * close.
     */
    val mostSimilarFileName: String?
        get() {
            // Only the first name below the nearest parent is compared: with /a existing and
            // /a/b/c.txt missing, that is "b".
            val wanted = nearestParent.relativize(missing).first().toString()
            // A name counts as close within max(2, length / 3) edits: up to 4 for a 12-character
            // name.
            return contentsOfNearestParent.map { it.fileName.toString() }
                .map { it to editDistance(it, wanted) }
                .minByOrNull { it.second }
                ?.takeIf { it.second <= maxOf(2, wanted.length / 3) }
                ?.first
        }

    override val message: String
        get() {
            // Any failure in this check, such as there being no existing parent, counts as not
            // loggable.
            val loggable = runCatching {
                // Each allowed folder is normalized like the missing path, so startsWith compares
                // like with like.
                parentsInWhichContentsLoggingIsOK.any { nearestParent.startsWith(it.toAbsolutePath().normalize()) }
            }.getOrDefault(false)
            if (!loggable) return messagePlusJustification
            return "$messagePlusJustification\nContents of $descriptionOfRelativePath: " +
                    contentsOfNearestParent.joinToString { it.fileName.toString() }
        }

    private fun editDistance(a: String, b: String): Int {
        // Levenshtein distance with two rows; the first row, 0 to b.length, is the cost of
        // building each prefix of b from nothing.
        var previous = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val current = IntArray(b.length + 1)
            current[0] = i + 1
            for (j in b.indices) {
                val substitution = previous[j] + if (a[i] == b[j]) 0 else 1
                // The cheapest of substitution, deletion and insertion: "kitten" to "sitting"
                // costs 3.
                current[j + 1] = minOf(substitution, previous[j + 1] + 1, current[j] + 1)
            }
            previous = current
        }
        return previous[b.length]
    }
}
