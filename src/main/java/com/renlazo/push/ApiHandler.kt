/*
 * Sync-result callback that is only invoked while its lifecycle has reached at least the given
 * state.
 */
package com.renlazo.push

import androidx.lifecycle.Lifecycle

public abstract class ApiHandler protected constructor(
    private val lifecycle: Lifecycle,
    private val atLeast: Lifecycle.State
) {

    val isReady: Boolean
        get() = lifecycle.currentState.isAtLeast(atLeast)

    abstract fun call(success: Boolean)
}
