/*
 * Wraps AppController.setLiveFirst as a (Boolean) -> Unit function object that forwards its
 * argument.
 */
package com.pelradex.ui

import com.pelradex.AppController

private class SetLiveFirstRef(private val receiver: AppController) : (Boolean) -> Unit {
    override fun invoke(p0: Boolean) = receiver.setLiveFirst(p0)
}
