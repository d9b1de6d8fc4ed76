/*
 * A tinylog writer that hands every entry to a RollingFileWriter built from the same properties.
 * Before it does, it replaces each registered token in the message text with "<redacted>". Flush,
 * close and the required-values list are delegated unchanged.
 */
package hydraulic.app.impl

import java.util.concurrent.ConcurrentHashMap
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer

class RedactingRollingFileWriter(properties: Map<String, String>) : Writer {
    private val backingWriter = RollingFileWriter(properties)

    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
        return backingWriter.requiredLogEntryValues
    }

    override fun write(logEntry: LogEntry?) {
        if (logEntry != null) {
            val newLogEntry = with(logEntry) {
                // The entry is rebuilt with every field copied except the message. The attached
                // exception is passed on as it is and is not redacted.
                LogEntry(
                    timestamp,
                    thread,
                    context,
                    className,
                    methodName,
                    fileName,
                    lineNumber,
                    tag,
                    level,
                    redact(message),
                    exception,
                )
            }
            backingWriter.write(newLogEntry)
        } else {
            // A null entry is passed through to the backing writer unchanged
            backingWriter.write(null)
        }
    }

    override fun flush() {
        backingWriter.flush()
    }

    override fun close() {
        backingWriter.close()
    }

    private fun redact(msg: String?): String? {
        if (msg == null) {
            return null
        }
        // Each token is replaced in turn; for example, the token "abc" turns "key=abc" into
        // "key=<redacted>".
        return redactionTokens.fold(msg) { acc, token -> acc.replace(token, "<redacted>") }
    }

    companion object {
        /**
         * The set lives in the companion, so every writer instance shares it. Tokens are never
         * removed, and the concurrent set lets them be added while writes iterate over it.
         */
        private val redactionTokens = ConcurrentHashMap.newKeySet<String>()

        fun addRedactionToken(token: String) {
            redactionTokens.add(token)
        }
    }
}
