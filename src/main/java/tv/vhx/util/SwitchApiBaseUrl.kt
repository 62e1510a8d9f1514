package tv.vhx.util

import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/**
 * A developer command typed into a text field, "api:<base URL>", points the app at another API
 * server.
 */
object SwitchApiBaseUrl {
    private const val COMMAND = "api:"

    fun check(input: String, onSwitched: () -> Unit): Boolean {
        // Any other input is not a command and is left to the caller.
        if (!input.startsWith(COMMAND)) return false
        VHXApplication.preferences.baseUrl = input.removePrefix(COMMAND)
        // The client is reset so that the next request goes to the new base URL.
        RestClient.reset()
        onSwitched()
        return true
    }
}
