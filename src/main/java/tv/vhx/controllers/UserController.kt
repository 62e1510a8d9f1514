package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.UserApiClient

object UserController {
    /**
     * Runs the action only while a user is signed in.
     */
    fun withUserApiClient(action: (UserApiClient) -> Unit) {
        VHXApplication.preferences.userId?.let { action(UserApiClient(it)) }
    }
}
