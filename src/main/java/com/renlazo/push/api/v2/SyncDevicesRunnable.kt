/*
 * Registers or updates a device by sending PUT with the push token and type "android". It then
 * returns the server's device_id through the callback. With no deviceId the path is "devices";
 * otherwise it is "devices/{deviceId}". A null URL or token throws when the object is built.
 */
package com.renlazo.push.api.v2

import com.renlazo.push.api.ApiRunnable
import com.renlazo.push.api.Form
import com.renlazo.push.api.ResponseCallback
import com.renlazo.push.model.sync.RegisterDeviceResponse
import org.json.JSONException
import org.json.JSONObject

class SyncDevicesRunnable(
    bitsPushUrl: String?,
    bitsBearerToken: String?,
    private val deviceId: String?,
    private val deviceToken: String?,
    private val callback: ResponseCallback<RegisterDeviceResponse>,
    isLoggingEnabled: Boolean
) : ApiRunnable(bitsPushUrl!!, bitsBearerToken!!, isLoggingEnabled) {

    override fun onError(isNotAcceptable: Boolean?) {
        callback.error(isNotAcceptable)
    }

    override fun method(): String {
        return "PUT"
    }

    override fun apiPath(): String {
        return if (deviceId != null) "devices/$deviceId" else "devices"
    }

    override fun onResponse(response: String?) {
        try {
            val bitsRegisterDeviceResponse = RegisterDeviceResponse()
            // The reply must be a JSON object with a string "device_id"; if that key is missing or
            // the body is not JSON, a JSONException is thrown.
            bitsRegisterDeviceResponse.identifier = JSONObject(response!!).getString("device_id")
            callback.success(bitsRegisterDeviceResponse)
        } catch (e: JSONException) {
            // A reply that fails to parse is reported as an ordinary error, not as not-acceptable.
            callback.error(false)
        }

    }

    override fun requestBody(): String? {
        return Form(CHAR_SET)
            .append("token", deviceToken)
            .append("type", "android")
            .toString()
    }
}
