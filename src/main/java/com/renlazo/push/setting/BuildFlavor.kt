/*
 * Lists the server environments, with PROD as the default flavor.
 */
package com.renlazo.push.setting

enum class BuildFlavor {
    DEV,
    UAT,
    PROD;

    fun getUrl() : String {
        return "https://push.example"
    }

    companion object {
        fun getDefaultFlavor() : BuildFlavor {
            return  PROD
        }
    }
}
