/*
 * Keeps one AppController per process, built lazily from a Platform factory and started once;
 * existing() reads it without creating one.
 */
package com.pelradex

import com.pelradex.rec.Platform

/**
 * Process-lifetime owner of the one [AppController].
 */
object NotesApp {
    private var instance: AppController? = null

    /**
     * Return the shared controller, creating and starting it on first call.
     *
     * The factory is only invoked on the first call.
     */
    fun controller(platform: () -> Platform): AppController {
        val existing = instance
        if (existing != null) return existing
        // The controller is stored before start() runs, so a reentrant controller() call returns
        // it.
        return AppController(platform()).also { instance = it; it.start() }
    }

    /** The live controller, or null if none has been created yet in this process. */
    fun existing(): AppController? = instance

}
