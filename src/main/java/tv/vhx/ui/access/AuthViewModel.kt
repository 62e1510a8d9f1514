package tv.vhx.ui.access

import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.AuthenticationResponse

/**
 * The auth gate's state, shared by its steps: signs the email of the email step in, or up.
 */
class AuthViewModel : ViewModel() {
    var isSignUp = false

    /**
     * The token of a successful answer is stored; an answer that is neither a token nor a magic
     * link is an error.
     */
    fun authenticate(password: String): Single<AuthenticationResponse.Result> {
        // With no email stored, an empty username is sent.
        val body = mapOf("username" to VHXApplication.preferences.subscriptionEmail.orEmpty(), "password" to password)
        val api = RestClient.getApiServicesV2()
        // The token is stored on the io thread, before the result reaches the main thread.
        return (if (isSignUp) api.signUp(body) else api.signIn(body))
            .subscribeOn(Schedulers.io())
            .map { it.result ?: throw IllegalStateException("No token") }
            .doOnSuccess { result ->
                if (result is AuthenticationResponse.Result.Authenticated) VHXApplication.preferences.privateOAuthToken = result.token
            }
            .observeOn(AndroidSchedulers.mainThread())
    }
}
