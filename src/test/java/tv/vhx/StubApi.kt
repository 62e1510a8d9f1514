package tv.vhx

import org.junit.rules.ExternalResource
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.stub.OttStubServer

/**
 * Starts the stand-in API server and points the app's base URL setting at it.
 */
fun startStubApi(): OttStubServer = OttStubServer().also {
    // The base URL is set on every start, so the app calls whichever server was started last.
    VHXApplication.preferences.baseUrl = it.start().toString()
}

/**
 * A stand-in API server for each test, with no earlier test's user left in the access client's
 * memory; a test may replace [server], and the one running at the end is stopped.
 */
class StubApiRule : ExternalResource() {
    lateinit var server: OttStubServer

    override fun before() {
        server = startStubApi()
        AccessApiClient.onSignOut()
    }

    override fun after() = server.stop()
}

fun waitUntil(condition: () -> Boolean) {
    // This waits ten seconds at most, checking every 20 ms.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    // The condition is checked once more after the deadline, so one met at the last moment still
    // passes.
    check(condition()) { "timed out" }
}
