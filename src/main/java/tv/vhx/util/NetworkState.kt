package tv.vhx.util

/**
 * The state of a request: running, done, or failed with its error.
 */
data class NetworkState(val status: Status, val exception: Throwable? = null) {
    enum class Status { RUNNING, SUCCESS, FAILED }

    companion object {
        /**
         * Shared instances. Being a data class, equality compares status and exception, so
         * NetworkState(Status.RUNNING) equals LOADING.
         */
        val LOADING = NetworkState(Status.RUNNING)
        val LOADED = NetworkState(Status.SUCCESS)

        fun error(exception: Throwable) = NetworkState(Status.FAILED, exception)
    }
}
