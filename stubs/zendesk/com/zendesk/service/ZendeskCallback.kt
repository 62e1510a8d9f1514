/*
 * Stand-in for the Zendesk SDK's core callback types, which no registry serves: the answer of a
 * help center or request call, delivered on the main thread.
 */
package com.zendesk.service

abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T?)

    abstract fun onError(error: ErrorResponse?)
}

/** Why a call could not be made: the connection failed or the server refused it. */
class ErrorResponse(val reason: String)
