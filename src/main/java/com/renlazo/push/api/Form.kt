/*
 * Builds a form-urlencoded string from key-value pairs, encoding each with the given charset and
 * putting "&" before every pair after the first. For example, ("a","b") then ("c","d x") gives
 * "a=b&c=d+x".
 */
package com.renlazo.push.api

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class Form(private val charSet: String) {
    private val sb = StringBuilder()

    fun append(key: String?, value: String?): Form {
        if (sb.isNotEmpty())
            sb.append("&")
        try {
            sb.append(URLEncoder.encode(key, charSet))
                .append("=")
                .append(URLEncoder.encode(value, charSet))
        } catch (e: UnsupportedEncodingException) {
            // ignore
        }
        return this
    }

    override fun toString(): String {
        return sb.toString()
    }
}
