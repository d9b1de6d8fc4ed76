package hydraulic.utils.grabbag

/**
 * Settings shared by the HTTP requests the framework sends.
 */
object HTTP {
    /**
     * The User-Agent header of every request, once [setDefaultUserAgent] has been called.
     */
    @Volatile
    var userAgent: String? = null
        /**
         * Written only through setDefaultUserAgent; volatile, so other threads see the value once
         * it is set.
         */
        private set

    fun setDefaultUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }
}
