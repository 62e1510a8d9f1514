package com.valrebex.player.chromecast

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.valrebex.player.R

/**
 * Named in the manifest so that CastContext can start; it casts to the same receiver as
 * CastManager's route selector.
 */
class CastOptionsProvider : OptionsProvider {
    /**
     * A blank receiver id string falls back to the default media receiver, so an app without its
     * own receiver still casts.
     */
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId(
            context.getString(R.string.chromecast_receiver_id).takeUnless { it.isBlank() }
                ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
        )
        .build()

    /**
     * Null adds no session types besides Cast.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
