/*
 * Holds a device registration result: its identifier and a retry flag.
 */
package com.renlazo.push.model.sync

class RegisterDeviceResponse {

    var identifier: String? = null
    var needRetry: Boolean = false

}
