package hydraulic.app.printables

/**
 * Printed to a terminal stream, clears the progress display and holds it, so that a child process can take the
 * console.
 */
object GrabConsoleToken

/**
 * Printed to a terminal stream, resumes the progress display held by [GrabConsoleToken].
 */
object ReleaseConsoleToken
