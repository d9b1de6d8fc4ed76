package hydraulic.app.impl

import hydraulic.app.Application
import java.nio.file.Path

/**
 * What the framework reads from the generated application object beyond [Application].
 */
interface InternalAccess : Application {
    /**
     * The options that every application has, parsed with the command's own.
     */
    val baseFlags: BaseFlags
    val pathToLogging: Path
}
