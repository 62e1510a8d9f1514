package tv.vhx

import androidx.test.espresso.idling.CountingIdlingResource

/**
 * Busy while a screen loads what UI tests wait for; a test registers [resource] with Espresso.
 */
object EspressoIdlingResource {
    val resource = CountingIdlingResource("vhx")

    fun increment() = resource.increment()

    fun decrement() = resource.decrement()
}
