package hydraulic.types.progress

/**
 * A progress report: [completed] out of [total] units of [task].
 */
class Progress(val task: String, val completed: Long, val total: Long) {
    /**
     * Receives progress reports.
     */
    fun interface Consumer {
        fun accept(progress: Progress)
    }

    /**
     * Something whose progress reports can be sent to a [Consumer] of the caller's choosing.
     */
    interface Trackable {
        /**
         * Returns a Trackable to keep using, so calls can be chained.
         */
        fun trackProgressWith(progress: Consumer): Trackable
    }
}
