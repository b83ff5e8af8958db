/*
 * Carries an API call's outcome: a parsed result, or an error flag.
 */
package com.renlazo.push.api

interface ResponseCallback<T> {
    fun error(isNotAcceptable: Boolean?)

    fun success(response: T)
}
