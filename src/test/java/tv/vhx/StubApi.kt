package tv.vhx

import tv.vhx.stub.OttStubServer

/**
 * Starts the stand-in API server and points the app's base URL setting at it.
 */
fun startStubApi(): OttStubServer = OttStubServer().also {
    VHXApplication.preferences.baseUrl = it.start().toString()
}

fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    check(condition()) { "timed out" }
}
