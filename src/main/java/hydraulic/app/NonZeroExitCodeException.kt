package hydraulic.app

/**
 * Thrown by the generated `test` entry point when the command returns a non-zero exit code.
 */
class NonZeroExitCodeException(val exitCode: Int) : Exception("The command exited with code $exitCode")
