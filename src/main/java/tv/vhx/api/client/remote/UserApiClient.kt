package tv.vhx.api.client.remote

import tv.vhx.api.client.VimeoOTTApiClient

/**
 * The API client of one signed-in user; its cached responses are stored under the user's id.
 */
class UserApiClient(val userId: String) {
    /**
     * The closing slash keeps user 1 from clearing user 12's responses.
     */
    fun clearCache() = VimeoOTTApiClient.clearCache("users/$userId/")
}
