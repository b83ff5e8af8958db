/*
 * Tells the server a push was opened by sending PUT to "pushes/{pushId}" with the device_id as a
 * form body. The reply and any error are ignored. A null URL or token throws when the object is
 * built.
 */
package com.renlazo.push.api.v2

import com.renlazo.push.api.ApiRunnable
import com.renlazo.push.api.Form

class PushOpenRunnable(
    bitsPushUrl: String?,
    bitsBearerToken: String?,
    private val deviceId: String?,
    private val pushId: Int?,
    isLoggingEnabled: Boolean
) : ApiRunnable(bitsPushUrl!!, bitsBearerToken!!, isLoggingEnabled) {

    override fun onError(isNotAcceptable: Boolean?) {}

    override fun apiPath(): String {
        return "pushes/$pushId"
    }

    override fun onResponse(response: String?) {}

    override fun method(): String {
        return "PUT"
    }

    override fun requestBody(): String? {
        return Form(CHAR_SET)
            .append("device_id", deviceId)
            .toString()
    }

}
